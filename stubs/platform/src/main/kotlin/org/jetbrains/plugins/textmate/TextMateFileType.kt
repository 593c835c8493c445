// Stand-in for the TextMate bundle plugin's TextMateFileType: a plain host implementation, not the real platform.
package org.jetbrains.plugins.textmate

import com.intellij.openapi.fileTypes.FileType

/** The one file type of files whose highlighting comes from a TextMate bundle. */
class TextMateFileType private constructor() : FileType {
    override val name: String = "textmate"
    override val description: String = "Files supported by TextMate bundles"
    override val defaultExtension: String = ""

    companion object {
        @JvmField val INSTANCE = TextMateFileType()
    }
}
