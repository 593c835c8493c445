package com.intellij.openapi.fileTypes
// Stand-in for the IntelliJ Platform's PlainTextLanguage: a plain host implementation, not the real platform.
import com.intellij.lang.Language

class PlainTextLanguage private constructor() : Language("TEXT", "text/plain") {
    override val displayName: String get() = "Plain text"
    companion object {
        @JvmField val INSTANCE: PlainTextLanguage = PlainTextLanguage()
    }
}
