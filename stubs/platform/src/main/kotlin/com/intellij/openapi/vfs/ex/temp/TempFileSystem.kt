package com.intellij.openapi.vfs.ex.temp
// Stand-in for the IntelliJ Platform's TempFileSystem: a plain host implementation, not the real platform.
// The host keeps no separate in-memory "temp://" tree: paths map to the system temp folder on disk.
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class TempFileSystem private constructor() : LocalFileSystem() {
    private val root = java.nio.file.Files.createTempDirectory("temp-fs").toString().replace('\\', '/')
    override val protocol: String get() = PROTOCOL
    override fun findFileByPath(path: String): VirtualFile? = getInstanceLocal().findFileByPath(root + "/" + path.trimStart('/'))
    override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
    private fun getInstanceLocal() = LocalFileSystem.getInstance()
    companion object {
        const val PROTOCOL: String = "temp"
        private val theInstance by lazy { TempFileSystem() }
        @JvmStatic fun getInstance(): TempFileSystem = theInstance
    }
}
