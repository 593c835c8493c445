package com.intellij.openapi.vfs
// Stand-in for the IntelliJ Platform's LocalFileSystem: a plain host implementation over java.nio, not the real platform.
import com.intellij.openapi.vfs.impl.local.LocalVirtualFile
import com.intellij.openapi.vfs.newvfs.events.*
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

open class LocalFileSystem protected constructor() : VirtualFileSystem() {
    private val cache = ConcurrentHashMap<String, LocalVirtualFile>()

    override val protocol: String get() = PROTOCOL

    /** Normal form of a local path: absolute, normalized, forward slashes. */
    fun normalize(path: String): String? = try {
        var p = path.replace('\\', '/')
        if (p.startsWith("file://")) p = VirtualFileManager.extractPath(p)
        val abs = Paths.get(p).toAbsolutePath().normalize().toString().replace('\\', '/')
        abs
    } catch (e: Exception) { null }

    internal fun fileFor(normalizedPath: String): LocalVirtualFile = cache.computeIfAbsent(normalizedPath) { LocalVirtualFile(this, it) }

    override fun findFileByPath(path: String): VirtualFile? {
        val n = normalize(path) ?: return null
        if (!Files.exists(Paths.get(n))) { cache.remove(n); return null }
        return fileFor(n)
    }

    override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)
    fun findFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)
    fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)
    fun findFileByNioFile(file: Path): VirtualFile? = findFileByPath(file.toString())
    fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFileByPath(file.toString())
    override fun refresh(asynchronous: Boolean) {
        cache.entries.removeIf { !Files.exists(Paths.get(it.key)) }
    }
    fun refreshFiles(files: Iterable<VirtualFile>) {}
    fun refreshFiles(files: Iterable<VirtualFile>, async: Boolean, recursive: Boolean, onFinish: Runnable?) { onFinish?.run() }
    fun refreshIoFiles(files: Iterable<File>) {}
    fun refreshNioFiles(files: Iterable<Path>) {}
    override fun getNioPath(file: VirtualFile): Path? = (file as? LocalVirtualFile)?.nioPath
    override fun extractPresentableUrl(path: String): String = path.replace('/', File.separatorChar)

    private fun local(file: VirtualFile): LocalVirtualFile =
        file as? LocalVirtualFile ?: throw IOException("Not a local file: $file")

    override fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile {
        val dir = local(vDir)
        val target = dir.nioPath.resolve(fileName)
        if (Files.exists(target)) throw IOException("File already exists: $target")
        val event = listOf(VFileCreateEvent(requestor, vDir, fileName, false))
        VirtualFileManager.fireVfsEvents(true, event)
        Files.createFile(target)
        VirtualFileManager.fireVfsEvents(false, event)
        return fileFor(normalize(target.toString())!!)
    }

    override fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile {
        val dir = local(vDir)
        val target = dir.nioPath.resolve(dirName)
        if (Files.exists(target)) throw IOException("Directory already exists: $target")
        val event = listOf(VFileCreateEvent(requestor, vDir, dirName, true))
        VirtualFileManager.fireVfsEvents(true, event)
        Files.createDirectories(target)
        VirtualFileManager.fireVfsEvents(false, event)
        return fileFor(normalize(target.toString())!!)
    }

    override fun deleteFile(requestor: Any?, vFile: VirtualFile) {
        val file = local(vFile)
        val event = listOf(VFileDeleteEvent(requestor, vFile))
        VirtualFileManager.fireVfsEvents(true, event)
        if (Files.isDirectory(file.nioPath)) file.nioPath.toFile().deleteRecursively() else Files.deleteIfExists(file.nioPath)
        val prefix = file.path.trimEnd('/') + "/"
        cache.keys.removeIf { it == file.path || it.startsWith(prefix) }
        VirtualFileManager.fireVfsEvents(false, event)
    }

    override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) {
        val file = local(vFile)
        val event = listOf(VFilePropertyChangeEvent(requestor, vFile, "name", vFile.name, newName))
        VirtualFileManager.fireVfsEvents(true, event)
        val target = file.nioPath.resolveSibling(newName)
        Files.move(file.nioPath, target)
        cache.remove(file.path)
        file.relocate(normalize(target.toString())!!)
        cache[file.path] = file
        VirtualFileManager.fireVfsEvents(false, event)
    }

    override fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile) {
        val file = local(vFile)
        val event = listOf(VFileMoveEvent(requestor, vFile, newParent))
        VirtualFileManager.fireVfsEvents(true, event)
        val target = local(newParent).nioPath.resolve(file.name)
        Files.move(file.nioPath, target)
        cache.remove(file.path)
        file.relocate(normalize(target.toString())!!)
        cache[file.path] = file
        VirtualFileManager.fireVfsEvents(false, event)
    }

    override fun copyFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile {
        val file = local(vFile)
        val event = listOf(VFileCopyEvent(requestor, vFile, newParent, copyName))
        VirtualFileManager.fireVfsEvents(true, event)
        val target = local(newParent).nioPath.resolve(copyName)
        if (Files.isDirectory(file.nioPath)) file.nioPath.toFile().copyRecursively(target.toFile(), overwrite = true)
        else Files.copy(file.nioPath, target, StandardCopyOption.REPLACE_EXISTING)
        VirtualFileManager.fireVfsEvents(false, event)
        return fileFor(normalize(target.toString())!!)
    }

    companion object {
        const val PROTOCOL: String = "file"
        const val PROTOCOL_PREFIX: String = "file://"
        private val theInstance: LocalFileSystem by lazy { LocalFileSystem() }
        @JvmStatic fun getInstance(): LocalFileSystem = theInstance
    }
}
