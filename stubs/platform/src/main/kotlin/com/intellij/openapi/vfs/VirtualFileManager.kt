package com.intellij.openapi.vfs
// Stand-in for the IntelliJ Platform's VirtualFileManager: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

abstract class VirtualFileManager {
    abstract fun getFileSystem(protocol: String?): VirtualFileSystem?
    abstract fun findFileByUrl(url: String): VirtualFile?
    abstract fun refreshAndFindFileByUrl(url: String): VirtualFile?
    abstract fun findFileByNioPath(path: java.nio.file.Path): VirtualFile?
    abstract fun refreshAndFindFileByNioPath(path: java.nio.file.Path): VirtualFile?
    abstract fun syncRefresh(): Long
    abstract fun asyncRefresh(postAction: Runnable?): Long
    fun asyncRefresh(): Long = asyncRefresh(null)
    abstract fun getModificationCount(): Long

    private class Impl : VirtualFileManager() {
        private val count = java.util.concurrent.atomic.AtomicLong()
        /**
         * Only the local and temp protocols resolve; any other protocol gives null here, so
         * findFileByUrl and refreshAndFindFileByUrl also give null for it.
         */
        override fun getFileSystem(protocol: String?): VirtualFileSystem? = when (protocol) {
            LocalFileSystem.PROTOCOL -> LocalFileSystem.getInstance()
            com.intellij.openapi.vfs.ex.temp.TempFileSystem.PROTOCOL -> com.intellij.openapi.vfs.ex.temp.TempFileSystem.getInstance()
            else -> null
        }
        override fun findFileByUrl(url: String): VirtualFile? {
            val protocol = extractProtocol(url) ?: return null
            return getFileSystem(protocol)?.findFileByPath(extractPath(url))
        }
        override fun refreshAndFindFileByUrl(url: String): VirtualFile? {
            val protocol = extractProtocol(url) ?: return null
            return getFileSystem(protocol)?.refreshAndFindFileByPath(extractPath(url))
        }
        override fun findFileByNioPath(path: java.nio.file.Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)
        override fun refreshAndFindFileByNioPath(path: java.nio.file.Path): VirtualFile? =
            LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
        override fun syncRefresh(): Long { LocalFileSystem.getInstance().refresh(false); return count.incrementAndGet() }
        /**
         * The platform runs postAction once the background refresh ends; this runs it at once on
         * the calling thread after LocalFileSystem.refresh(true) returns.
         */
        override fun asyncRefresh(postAction: Runnable?): Long { LocalFileSystem.getInstance().refresh(true); postAction?.run(); return count.incrementAndGet() }
        override fun getModificationCount(): Long = count.get()
        fun bump() = count.incrementAndGet()
    }

    companion object {
        @JvmField
        @Topic.AppLevel
        val VFS_CHANGES: Topic<BulkFileListener> = Topic("VFS changes", BulkFileListener::class.java)

        private val theInstance: VirtualFileManager by lazy { Impl() }
        private val localListeners = CopyOnWriteArrayList<BulkFileListener>()

        @JvmStatic fun getInstance(): VirtualFileManager = theInstance

        @JvmStatic fun constructUrl(protocol: String, path: String): String = "$protocol://$path"

        @JvmStatic fun extractProtocol(url: String): String? {
            val i = url.indexOf("://")
            return if (i < 0) null else url.substring(0, i)
        }

        @JvmStatic fun extractPath(url: String): String {
            val i = url.indexOf("://")
            var path = if (i < 0) url else url.substring(i + 3)
            if (path.length > 2 && path[0] == '/' && path[2] == ':') path = path.substring(1) // file:///C:/...
            return java.net.URLDecoder.decode(path.replace("+", "%2B"), Charsets.UTF_8)
        }

        /** Host hook: listeners that get the events even without an application message bus. */
        @JvmStatic fun addBulkFileListener(listener: BulkFileListener) { localListeners += listener }
        @JvmStatic fun removeBulkFileListener(listener: BulkFileListener) { localListeners -= listener }

        /** Host: publishes VFS events on the application bus ([VFS_CHANGES]) and to the local listeners. */
        @JvmStatic
        fun fireVfsEvents(before: Boolean, events: List<VFileEvent>) {
            if (events.isEmpty()) return
            if (!before) (theInstance as? Impl)?.bump()
            val publisher = VfsBusBridge.publisher()
            for (l in listOfNotNull(publisher) + localListeners) {
                try { if (before) l.before(events) else l.after(events) }
                catch (e: Throwable) { if (e is com.intellij.openapi.progress.ProcessCanceledException) throw e
                    com.intellij.openapi.diagnostic.Logger.getInstance(VirtualFileManager::class.java).error(e) }
            }
        }
    }
}
