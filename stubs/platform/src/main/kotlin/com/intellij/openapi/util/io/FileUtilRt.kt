// Stand-in for the IntelliJ Platform's FileUtilRt: a plain host implementation, not the real platform.
package com.intellij.openapi.util.io

object FileUtilRt {
    /** The text after the last dot of the name's last path segment, or [defaultValue] when it has none. */
    @JvmStatic
    fun getExtension(fileName: CharSequence, defaultValue: String?): CharSequence? {
        val name = fileName.toString()
        val start = maxOf(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1
        val dot = name.lastIndexOf('.')
        return if (dot < start) defaultValue else name.substring(dot + 1)
    }

    /** The lowercase-preserving extension of [fileName], or "" when it has none. */
    @JvmStatic
    fun getExtension(fileName: String): String = getExtension(fileName, "").toString()
}
