package com.intellij.openapi.fileTypes
// Stand-in for the IntelliJ Platform's PlainTextFileType: a plain host implementation, not the real platform.
class PlainTextFileType private constructor() : LanguageFileType(PlainTextLanguage.INSTANCE), PlainTextLikeFileType {
    override val name: String get() = "PLAIN_TEXT"
    override val description: String get() = "Text"
    override val defaultExtension: String get() = "txt"
    companion object {
        @JvmField val INSTANCE: PlainTextFileType = PlainTextFileType()
    }
}
