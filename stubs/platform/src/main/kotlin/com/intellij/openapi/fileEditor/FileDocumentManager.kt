package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's FileDocumentManager: a plain host implementation, not the real platform.
// One Document per text file (weakly cached); saving writes through the VFS (so VFS events fire), vetoers may refuse.
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.testFramework.LightVirtualFile
import java.util.Collections
import java.util.WeakHashMap

abstract class FileDocumentManager {
    abstract fun getDocument(file: VirtualFile): Document?
    abstract fun getCachedDocument(file: VirtualFile): Document?
    abstract fun getFile(document: Document): VirtualFile?
    abstract fun saveAllDocuments()
    abstract fun saveDocument(document: Document)
    abstract fun saveDocumentAsIs(document: Document)
    abstract fun getUnsavedDocuments(): Array<Document>
    abstract fun isDocumentUnsaved(document: Document): Boolean
    abstract fun isFileModified(file: VirtualFile): Boolean
    abstract fun reloadFromDisk(document: Document)
    abstract fun reloadFiles(vararg files: VirtualFile)
    abstract fun getLineSeparator(file: VirtualFile?, project: com.intellij.openapi.project.Project?): String
    /**
     * Runs without taking a read lock, unlike the platform, which wraps the lookup in a read
     * action.
     */
    fun getDocumentWithReadAction(file: VirtualFile): Document? = getDocument(file)

    private class Impl : FileDocumentManager() {
        private val FILE_KEY = Key.create<VirtualFile>("FileDocumentManager.file")
        private val cache = Collections.synchronizedMap(WeakHashMap<VirtualFile, Document>())
        private val unsaved = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Document, Boolean>()))
        @Volatile private var saving = false

        init {
            VirtualFileManager.addBulkFileListener(object : BulkFileListener {
                override fun after(events: List<VFileEvent>) {
                    if (saving) return
                    for (e in events) if (e is VFileContentChangeEvent) {
                        val doc = cache[e.file] ?: continue
                        if (doc !in unsaved) reloadFromDisk(doc)
                    }
                }
            })
        }

        override fun getDocument(file: VirtualFile): Document? {
            cache[file]?.let { return it }
            if (file.isDirectory || !file.isValid) return null
            if (file !is LightVirtualFile && file.fileType.isBinary) return null
            val text = if (file is LightVirtualFile) file.content.toString() else try { String(file.contentsToByteArray(), file.charset) } catch (e: Exception) { return null }
            synchronized(cache) {
                cache[file]?.let { return it }
                val doc = DocumentImpl(text)
                doc.putUserData(FILE_KEY, file)
                if (!file.isWritable) doc.setReadOnly(true)
                doc.addDocumentListener(object : DocumentListener {
                    override fun documentChanged(event: DocumentEvent) {
                        if (file is LightVirtualFile) file.content = doc.text else unsaved += doc
                    }
                })
                cache[file] = doc
                return doc
            }
        }
        override fun getCachedDocument(file: VirtualFile): Document? = cache[file]
        override fun getFile(document: Document): VirtualFile? = document.getUserData(FILE_KEY)
        override fun saveAllDocuments() { unsaved.toList().forEach { saveDocument(it) } }
        override fun saveDocument(document: Document) = save(document, true)
        // Takes the same path as saveDocument, so neither one strips trailing spaces nor adds a
        // final newline. In the platform, only saveDocumentAsIs skips that step.
        override fun saveDocumentAsIs(document: Document) = save(document, true)
        private fun save(document: Document, explicit: Boolean) {
            if (document !in unsaved) return
            val file = getFile(document) ?: return
            for (v in vetoers()) if (!v.maySaveDocument(document, explicit)) return
            // No document-saving events go out around this write, while the platform notifies its
            // file-document-sync listeners before each save.
            saving = true
            try {
                file.setBinaryContent(document.text.toByteArray(file.charset))
                unsaved -= document
            } catch (e: Exception) {
                com.intellij.openapi.diagnostic.Logger.getInstance(FileDocumentManager::class.java).warn("Cannot save $file", e)
            } finally { saving = false }
        }
        private fun vetoers(): List<FileDocumentSynchronizationVetoer> = try { FileDocumentSynchronizationVetoer.EP_NAME.extensionList } catch (e: Throwable) { emptyList() }
        override fun getUnsavedDocuments(): Array<Document> = unsaved.toTypedArray()
        override fun isDocumentUnsaved(document: Document): Boolean = document in unsaved
        override fun isFileModified(file: VirtualFile): Boolean = cache[file]?.let { it in unsaved } ?: false
        override fun reloadFromDisk(document: Document) {
            val file = getFile(document) ?: return
            if (file is LightVirtualFile) return
            for (v in vetoers()) if (!v.mayReloadFileContent(file, document)) return
            val text = try { String(file.contentsToByteArray(), file.charset) } catch (e: Exception) { return }
            val run = Runnable {
                if (document.text != text.replace("\r\n", "\n")) {
                    val ro = !document.isWritable
                    if (ro) document.setReadOnly(false)
                    document.setText(text)
                    if (ro) document.setReadOnly(true)
                }
                unsaved -= document
            }
            if (javax.swing.SwingUtilities.isEventDispatchThread()) run.run() else javax.swing.SwingUtilities.invokeLater(run)
        }
        override fun reloadFiles(vararg files: VirtualFile) { files.forEach { f -> cache[f]?.let { reloadFromDisk(it) } } }
        // This always returns "\n", whatever the file holds. The platform's version returns the
        // separator detected in the file, or the configured default when there is none.
        override fun getLineSeparator(file: VirtualFile?, project: com.intellij.openapi.project.Project?): String = "\n"
    }

    companion object {
        private val theInstance: FileDocumentManager by lazy { Impl() }
        @JvmStatic fun getInstance(): FileDocumentManager = theInstance
        @JvmStatic fun getDocumentModificationStamp(document: Document): Long = document.modificationStamp
    }
}
