package com.intellij.openapi.fileTypes.impl
// Stand-in for the IntelliJ Platform's AbstractFileType: a plain host implementation, not the real platform.
import com.intellij.openapi.fileTypes.FileType

open class AbstractFileType(override val name: String, override val defaultExtension: String = "") : FileType
