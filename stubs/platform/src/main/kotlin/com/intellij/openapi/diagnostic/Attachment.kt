// Stand-in for the IntelliJ Platform's Attachment: a plain host implementation, not the real platform.
package com.intellij.openapi.diagnostic

class Attachment(val path: String, val displayText: String) {
    var isIncluded: Boolean = false
}
