/*
 * Value-equal key pairing a project location hash with a file URL.
 */
package com.github.cyvotia.chat.inline

data class SuspendedSessionKey(val projectLocationHash: String, val fileUrl: String)
