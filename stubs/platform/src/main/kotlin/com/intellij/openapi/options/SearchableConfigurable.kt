// Stand-in for the IntelliJ Platform's SearchableConfigurable: a plain host implementation, not the real platform.
package com.intellij.openapi.options

interface SearchableConfigurable : Configurable {
    fun getId(): String
    fun enableSearch(option: String?): Runnable? = null

    interface Parent : SearchableConfigurable, Configurable.Composite {
        fun hasOwnContent(): Boolean = false
    }
}
