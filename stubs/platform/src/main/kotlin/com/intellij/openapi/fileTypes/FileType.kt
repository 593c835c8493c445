package com.intellij.openapi.fileTypes
// Stand-in for the IntelliJ Platform's FileType: a plain host implementation, not the real platform.
import javax.swing.Icon

interface FileType {
    val name: String
    val description: String get() = name
    val defaultExtension: String
    val icon: Icon? get() = null
    val isBinary: Boolean get() = false
    val isReadOnly: Boolean get() = false
    val displayName: String get() = name
}
