package com.intellij.openapi.vfs.impl.local
// Stand-in for the IntelliJ Platform's local virtual file: a plain host implementation over java.nio, not the real platform.
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicLong

class LocalVirtualFile internal constructor(private val fs: LocalFileSystem, private var myPath: String) : VirtualFile() {
    private val writes = AtomicLong()

    val nioPath: Path get() = Paths.get(myPath)
    internal fun relocate(newPath: String) { myPath = newPath }

    override val name: String get() = nioPath.fileName?.toString() ?: myPath
    override val fileSystem: VirtualFileSystem get() = fs
    override val path: String get() = myPath
    override val isDirectory: Boolean get() = Files.isDirectory(nioPath)
    /**
     * Read live from disk, so a file deleted outside turns invalid at once; a platform file stays
     * valid until a refresh or delete event.
     */
    override val isValid: Boolean get() = Files.exists(nioPath)
    override val parent: VirtualFile? get() = nioPath.parent?.let { fs.fileFor(it.toString().replace('\\', '/')) }
    override val children: Array<VirtualFile>
        get() {
            if (!isDirectory) return emptyArray()
            return try {
                Files.list(nioPath).use { s -> s.map { fs.fileFor(it.toString().replace('\\', '/')) as VirtualFile }.toList() }
                    .sortedBy { it.name }.toTypedArray()
            } catch (e: Exception) { emptyArray() }
        }
    override val timeStamp: Long get() = try { Files.getLastModifiedTime(nioPath).toMillis() } catch (e: Exception) { 0 }
    /**
     * Disk time plus this object's write count, not a separate counter as in the platform: time
     * 5000 after two writes gives 5002.
     */
    override val modificationStamp: Long get() = timeStamp + writes.get()
    override val length: Long get() = try { Files.size(nioPath) } catch (e: Exception) { 0 }
    override val inputStream: InputStream get() = Files.newInputStream(nioPath)
    override val isInLocalFileSystem: Boolean get() = true
    override var isWritable: Boolean
        get() = Files.isWritable(nioPath)
        set(value) { nioPath.toFile().setWritable(value) }

    override fun findChild(name: String): VirtualFile? {
        if (name.isEmpty() || name == "." || name == ".." || name.contains('/')) return super.findChild(name)
        val p = nioPath.resolve(name)
        return if (Files.exists(p)) fs.fileFor(p.toString().replace('\\', '/')) else null
    }

    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream {
        val file = this
        return object : ByteArrayOutputStream() {
            private var closed = false
            override fun close() {
                if (closed) return
                closed = true
                val oldStamp = modificationStamp
                writes.incrementAndGet()
                val event = listOf(VFileContentChangeEvent(requestor, file, oldStamp, oldStamp + 1))
                VirtualFileManager.fireVfsEvents(true, event)
                Files.write(nioPath, toByteArray())
                if (newTimeStamp > 0) nioPath.toFile().setLastModified(newTimeStamp)
                seenTimeStamp = timeStamp
                VirtualFileManager.fireVfsEvents(false, event)
            }
        }
    }

    /** The disk time of the content last seen by a refresh or written through this file. */
    @Volatile private var seenTimeStamp = timeStamp

    /** Host: a file changed on disk by another program since it was last seen is announced as changed (its document reloads). */
    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
        // Ignores asynchronous and recursive, finds no created or deleted children, only announces
        // a changed non-directory file, and runs postRunnable at once.
        val now = timeStamp
        if (!isDirectory && isValid && now != seenTimeStamp) {
            seenTimeStamp = now
            VirtualFileManager.fireVfsEvents(false, listOf(VFileContentChangeEvent(null, this, modificationStamp, modificationStamp)))
        }
        postRunnable?.run()
    }
    override fun toNioPath(): Path = nioPath
    override fun equals(other: Any?): Boolean = other is LocalVirtualFile && other.myPath == myPath
    override fun hashCode(): Int = myPath.hashCode()
}
