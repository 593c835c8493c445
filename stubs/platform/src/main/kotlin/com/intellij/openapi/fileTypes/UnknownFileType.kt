package com.intellij.openapi.fileTypes
// Stand-in for the IntelliJ Platform's UnknownFileType: a plain host implementation, not the real platform.
class UnknownFileType private constructor() : FileType {
    override val name: String get() = "UNKNOWN"
    override val description: String get() = "Unknown"
    override val defaultExtension: String get() = ""
    override val isBinary: Boolean get() = true
    companion object {
        @JvmField val INSTANCE: UnknownFileType = UnknownFileType()
    }
}
