// Stand-in for the IntelliJ Platform's FileStatus: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs

import java.awt.Color

/**
 * Each status has a fixed color here; the platform takes status colors from the color scheme.
 */
class FileStatus private constructor(val id: String, val text: String, val color: Color?) {
    override fun toString(): String = id

    companion object {
        @JvmField val NOT_CHANGED = FileStatus("NOT_CHANGED", "Up to date", null)
        @JvmField val MODIFIED = FileStatus("MODIFIED", "Modified", Color(0x6897BB))
        @JvmField val ADDED = FileStatus("ADDED", "Added", Color(0x629755))
        @JvmField val DELETED = FileStatus("DELETED", "Deleted", Color(0x6C6C6C))
        @JvmField val UNKNOWN = FileStatus("UNKNOWN", "Unversioned", Color(0xD1675A))
        @JvmField val IGNORED = FileStatus("IGNORED", "Ignored", Color(0x848504))
    }
}
