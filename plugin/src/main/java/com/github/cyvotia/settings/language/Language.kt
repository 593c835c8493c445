/*
 * Holds one language's id, display name and mutable allowed flag.
 */
package com.github.cyvotia.settings.language

data class Language(val id: String, val name: String, var isAllowed: Boolean = true)
