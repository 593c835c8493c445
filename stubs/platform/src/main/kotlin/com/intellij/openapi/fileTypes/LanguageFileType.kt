package com.intellij.openapi.fileTypes
// Stand-in for the IntelliJ Platform's LanguageFileType: a plain host implementation, not the real platform.
import com.intellij.lang.Language

abstract class LanguageFileType protected constructor(val language: Language) : FileType {
    override val isBinary: Boolean get() = false
    override fun toString(): String = name
}
