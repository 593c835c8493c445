/*
 * Forwards to VfsUtilCore and LocalFileSystem. Lookups here never refresh, and markDirtyAndRefresh
 * rescans the open project folders rather than the given files.
 */
package com.intellij.openapi.vfs
// Stand-in for the IntelliJ Platform's VfsUtil: a plain host implementation, not the real platform.
import java.io.File
import java.io.IOException

class VfsUtil : VfsUtilCore() {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun saveText(file: VirtualFile, text: String) = file.setBinaryContent(text.toByteArray(file.charset))

        @JvmStatic
        @Throws(IOException::class)
        fun loadText(file: VirtualFile): String = VfsUtilCore.loadText(file)

        @JvmStatic
        fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? = VfsUtilCore.getRelativePath(file, ancestor)

        @JvmStatic
        fun getRelativePath(file: VirtualFile, ancestor: VirtualFile, separator: Char): String? =
            VfsUtilCore.getRelativePath(file, ancestor, separator)

        @JvmStatic
        fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean = VfsUtilCore.isAncestor(ancestor, file, strict)

        /**
         * refreshIfNeeded is ignored, so no refresh runs and no events fire, unlike the platform,
         * which refreshes when the file is not yet known.
         */
        @JvmStatic
        fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(file)

        @JvmStatic
        fun findFile(file: java.nio.file.Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file)

        @JvmStatic
        fun findFileByURL(url: java.net.URL): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(url.toString().replace("file:/", "file:///").replace("file:////", "file:///"))

        @JvmStatic
        @Throws(IOException::class)
        fun createDirectories(directoryPath: String): VirtualFile? {
            val dir = File(directoryPath)
            if (!dir.isDirectory) {
                val parentPath = dir.absoluteFile.parent
                if (parentPath != null && !File(parentPath).isDirectory) createDirectories(parentPath)
                val parent = LocalFileSystem.getInstance().findFileByPath(parentPath ?: return null) ?: return null
                return parent.createChildDirectory(VfsUtil::class.java, dir.name)
            }
            return LocalFileSystem.getInstance().findFileByIoFile(dir)
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createDirectoryIfMissing(directoryPath: String): VirtualFile? = createDirectories(directoryPath)

        @JvmStatic
        fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile?) {
            LocalFileSystem.getInstance().refresh(async)
        }

        @JvmStatic
        fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: File?) {
            LocalFileSystem.getInstance().refresh(async)
        }

        @JvmStatic
        fun getUserHomeDir(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(System.getProperty("user.home"))
    }
}
