/*
 * Serves local files as LocalVirtualFile objects cached by normalized path. It carries out create,
 * delete, rename, move and copy on disk between before and after VFS events. Refresh is emulated
 * by comparing snapshots of each open project's folder with the disk. Unlike the platform, which
 * tracks every loaded file, refresh here only ever reports files under open project base paths.
 */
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

    override fun refreshAndFindFileByPath(path: String): VirtualFile? {
        normalize(path)?.let { refreshPaths(listOf(it)) }
        return findFileByPath(path)
    }
    fun findFileByIoFile(file: File): VirtualFile? = findFileByPath(file.path)
    fun refreshAndFindFileByIoFile(file: File): VirtualFile? = refreshAndFindFileByPath(file.path)
    fun findFileByNioFile(file: Path): VirtualFile? = findFileByPath(file.toString())
    fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = refreshAndFindFileByPath(file.toString())

    // ---- refresh: what the VFS saw under each open project's folder (path -> time and size), compared with the disk ----
    private val seen = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()

    init {
        // The VFS's own changes are seen as they happen, so a refresh reports only the changes made outside.
        VirtualFileManager.addBulkFileListener(object : com.intellij.openapi.vfs.newvfs.BulkFileListener {
            override fun after(events: List<VFileEvent>) {
                for (e in events) if (!e.isFromRefresh) {
                    val old = (e as? VFilePropertyChangeEvent)?.oldPath ?: (e as? VFileMoveEvent)?.oldPath
                    for (p in setOfNotNull(e.path, e.file?.path, old)) normalize(p)?.let { record(it) }
                }
            }
        })
    }

    private fun stamp(p: Path): Long = try { if (Files.isDirectory(p)) -1 else Files.getLastModifiedTime(p).toMillis() * 31 + Files.size(p) } catch (e: IOException) { -2 }

    private fun scan(root: String): MutableMap<String, Long> {
        val out = HashMap<String, Long>()
        val start = Paths.get(root)
        if (!Files.exists(start)) return out
        Files.walkFileTree(start, object : java.nio.file.SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: java.nio.file.attribute.BasicFileAttributes): java.nio.file.FileVisitResult {
                if (dir.fileName?.toString() == ".git") return java.nio.file.FileVisitResult.SKIP_SUBTREE
                out[dir.toString().replace('\\', '/')] = -1
                return java.nio.file.FileVisitResult.CONTINUE
            }
            override fun visitFile(file: Path, attrs: java.nio.file.attribute.BasicFileAttributes): java.nio.file.FileVisitResult {
                out[file.toString().replace('\\', '/')] = stamp(file)
                return java.nio.file.FileVisitResult.CONTINUE
            }
            override fun visitFileFailed(file: Path, exc: IOException) = java.nio.file.FileVisitResult.CONTINUE
        })
        return out
    }

    private fun seenOf(path: String): ConcurrentHashMap<String, Long>? = seen.entries.firstOrNull { path == it.key || path.startsWith(it.key + "/") }?.value

    /** Takes the disk state of [path] (and all below it) as seen. */
    private fun record(path: String) {
        val known = seenOf(path) ?: return
        known.keys.removeIf { it == path || it.startsWith("$path/") }
        known.putAll(scan(path))
    }

    /** The open projects' folders; a folder refreshed for the first time is only taken as seen. */
    private fun roots(): List<String> {
        val roots = com.intellij.openapi.project.ProjectManager.getInstanceIfCreated()?.openProjects.orEmpty().mapNotNull { it.basePath?.let(::normalize) }
        seen.keys.retainAll(roots.toSet())
        for (r in roots) seen.computeIfAbsent(r) { ConcurrentHashMap(scan(r)) }
        return roots
    }

    /**
     * Compares the open projects' folders with what the VFS saw and fires the events of the changes made outside it
     * (created, changed, deleted files), as the platform does when its window is activated.
     */
    override fun refresh(asynchronous: Boolean) {
        // The asynchronous flag is ignored: scanning and event firing finish on the calling thread
        // before this returns, whereas the platform queues an asynchronous refresh and returns at
        // once.
        val events = ArrayList<VFileEvent>()
        for (root in roots()) {
            val known = seen[root] ?: continue
            val now = scan(root)
            for ((p, stamp) in now) {
                val parent = p.substringBeforeLast('/')
                val old = known[p]
                if (old == null && known.containsKey(parent)) events += VFileCreateEvent(null, fileFor(parent), p.substringAfterLast('/'), stamp == -1L, true)
                else if (old != null && old != stamp && stamp != -1L && old != -1L) events += VFileContentChangeEvent(null, fileFor(p), old, stamp, true)
            }
            for (p in known.keys) if (p !in now && p.substringBeforeLast('/') in now) events += VFileDeleteEvent(null, fileFor(p), true)
            known.clear(); known.putAll(now)
        }
        fire(events)
    }

    /** Refreshes single files or folders (all below a new folder is taken as seen with it). */
    private fun refreshPaths(paths: List<String>) {
        roots()
        val events = ArrayList<VFileEvent>()
        for (p in paths) {
            val known = seenOf(p) ?: continue
            val stamp = stamp(Paths.get(p))
            val old = known[p]
            when {
                stamp == -2L -> if (old != null) { events += VFileDeleteEvent(null, fileFor(p), true); known.keys.removeIf { it == p || it.startsWith("$p/") } }
                old == null -> {
                    var top = p
                    while (!known.containsKey(top.substringBeforeLast('/')) && seen[top] == null) top = top.substringBeforeLast('/')
                    if (seen[top] != null) continue
                    events += VFileCreateEvent(null, fileFor(top.substringBeforeLast('/')), top.substringAfterLast('/'), Files.isDirectory(Paths.get(top)), true)
                    known.putAll(scan(top))
                }
                old != stamp && stamp != -1L -> { events += VFileContentChangeEvent(null, fileFor(p), old, stamp, true); known[p] = stamp }
            }
        }
        fire(events)
    }

    private fun fire(events: List<VFileEvent>) {
        if (events.isEmpty()) return
        VirtualFileManager.fireVfsEvents(true, events)
        cache.entries.removeIf { !Files.exists(Paths.get(it.key)) }
        VirtualFileManager.fireVfsEvents(false, events)
    }

    fun refreshFiles(files: Iterable<VirtualFile>) = refreshPaths(files.map { it.path })
    /**
     * The async and recursive flags are ignored, and onFinish runs on the caller's thread right
     * away, while the platform would refresh recursively in the background and call onFinish
     * afterwards.
     */
    fun refreshFiles(files: Iterable<VirtualFile>, async: Boolean, recursive: Boolean, onFinish: Runnable?) { refreshFiles(files); onFinish?.run() }
    fun refreshIoFiles(files: Iterable<File>) = refreshPaths(files.mapNotNull { normalize(it.path) })
    fun refreshNioFiles(files: Iterable<Path>) = refreshPaths(files.mapNotNull { normalize(it.toString()) })
    override fun getNioPath(file: VirtualFile): Path? = (file as? LocalVirtualFile)?.nioPath
    override fun extractPresentableUrl(path: String): String = path.replace('/', File.separatorChar)

    private fun local(file: VirtualFile): LocalVirtualFile =
        file as? LocalVirtualFile ?: throw IOException("Not a local file: $file")

    /**
     * No write-action check is made before the disk is changed here or in the delete, rename, move
     * and copy methods below, unlike the platform, which throws when files are modified outside a
     * write action.
     */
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
