/*
 * Works on VirtualFile path strings: ancestry and relative paths by prefix after trimming a
 * trailing slash, URLs through VirtualFileManager, and a depth-first walk that stops once the
 * iterator returns false.
 */
package com.intellij.openapi.vfs
// Stand-in for the IntelliJ Platform's VfsUtilCore: a plain host implementation, not the real platform.
import java.io.File
import java.io.IOException

open class VfsUtilCore {
    companion object {
        @JvmStatic
        fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
            val a = ancestor.path.trimEnd('/'); val f = file.path
            return (!strict && a == f.trimEnd('/')) || f.startsWith("$a/")
        }

        @JvmStatic
        fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? = getRelativePath(file, ancestor, '/')

        @JvmStatic
        fun getRelativePath(file: VirtualFile, ancestor: VirtualFile, separator: Char): String? {
            val a = ancestor.path.trimEnd('/'); val f = file.path
            if (f == a) return ""
            if (!f.startsWith("$a/")) return null
            return f.substring(a.length + 1).replace('/', separator)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun loadText(file: VirtualFile): String = String(file.contentsToByteArray(), file.charset)

        @JvmStatic
        fun virtualToIoFile(file: VirtualFile): File = File(file.path)

        @JvmStatic
        fun urlToPath(url: String?): String = if (url == null) "" else VirtualFileManager.extractPath(url)

        @JvmStatic
        fun pathToUrl(path: String): String = VirtualFileManager.constructUrl(LocalFileSystem.PROTOCOL, path.replace('\\', '/'))

        @JvmStatic
        fun fileToUrl(file: File): String = pathToUrl(file.absolutePath)

        @JvmStatic
        fun iterateChildrenRecursively(root: VirtualFile, filter: ((VirtualFile) -> Boolean)?, iterator: (VirtualFile) -> Boolean): Boolean {
            if (filter != null && !filter(root)) return true
            if (!iterator(root)) return false
            if (root.isDirectory) for (c in root.children ?: emptyArray()) if (!iterateChildrenRecursively(c, filter, iterator)) return false
            return true
        }
    }
}
