/*
 * An abstract file whose file operations all delegate to its fileSystem; several properties that
 * the platform computes are fixed defaults here.
 */
package com.intellij.openapi.vfs
// Stand-in for the IntelliJ Platform's VirtualFile: a plain host implementation, not the real platform.
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.util.UserDataHolderBase
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.file.Path

abstract class VirtualFile protected constructor() : UserDataHolderBase() {
    abstract val name: String
    abstract val fileSystem: VirtualFileSystem
    abstract val path: String
    abstract val isDirectory: Boolean
    abstract val isValid: Boolean
    abstract val parent: VirtualFile?
    abstract val children: Array<VirtualFile>?
    abstract val timeStamp: Long
    abstract val length: Long
    abstract val inputStream: InputStream
    open var isWritable: Boolean
        get() = !fileSystem.isReadOnly
        set(_) {}

    @Throws(IOException::class)
    abstract fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream
    @Throws(IOException::class)
    abstract fun contentsToByteArray(): ByteArray
    abstract fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?)

    /**
     * The modification stamp simply mirrors timeStamp, whereas the platform keeps a separate
     * counter that rises on every content change.
     */
    open val modificationStamp: Long get() = timeStamp
    open val url: String get() = VirtualFileManager.constructUrl(fileSystem.protocol, path)
    open val presentableUrl: String get() = fileSystem.extractPresentableUrl(path)
    open val presentableName: String get() = name
    open val nameSequence: CharSequence get() = name
    open val extension: String?
        get() { val dot = name.lastIndexOf('.'); return if (dot < 0) null else name.substring(dot + 1) }
    open val nameWithoutExtension: String
        get() { val dot = name.lastIndexOf('.'); return if (dot <= 0) name else name.substring(0, dot) }
    open val fileType: FileType get() = FileTypeManager.getInstance().getFileTypeByFile(this)
    open val canonicalPath: String? get() = path
    /**
     * The canonical file is always the file itself; no symbolic link is resolved as in the
     * platform.
     */
    open val canonicalFile: VirtualFile? get() = this
    open val isInLocalFileSystem: Boolean get() = false
    /**
     * The charset defaults to UTF-8, and bom and the line separator give null, unlike the
     * platform, which detects them from the content and the encoding settings.
     */
    open var charset: Charset = Charsets.UTF_8
    open val bom: ByteArray? get() = null
    open val detectedLineSeparator: String? get() = null
    open val isCaseSensitive: Boolean get() = true

    open fun exists(): Boolean = isValid
    open fun `is`(flag: Any?): Boolean = false

    open fun findChild(name: String): VirtualFile? = children?.firstOrNull { it.name == name }

    open fun findFileByRelativePath(relPath: String): VirtualFile? {
        var current: VirtualFile? = this
        for (part in relPath.replace('\\', '/').split('/')) {
            current = when (part) {
                "", "." -> current
                ".." -> current?.parent
                else -> current?.findChild(part)
            } ?: return null
        }
        return current
    }

    @Throws(IOException::class)
    open fun findOrCreateChildData(requestor: Any?, name: String): VirtualFile = findChild(name) ?: createChildData(requestor, name)

    @Throws(IOException::class)
    open fun createChildData(requestor: Any?, name: String): VirtualFile = fileSystem.createChildFile(requestor, this, name)

    @Throws(IOException::class)
    open fun createChildDirectory(requestor: Any?, name: String): VirtualFile = fileSystem.createChildDirectory(requestor, this, name)

    @Throws(IOException::class)
    open fun delete(requestor: Any?) = fileSystem.deleteFile(requestor, this)

    @Throws(IOException::class)
    open fun rename(requestor: Any?, newName: String) = fileSystem.renameFile(requestor, this, newName)

    @Throws(IOException::class)
    open fun move(requestor: Any?, newParent: VirtualFile) = fileSystem.moveFile(requestor, this, newParent)

    @Throws(IOException::class)
    open fun copy(requestor: Any?, newParent: VirtualFile, copyName: String): VirtualFile =
        fileSystem.copyFile(requestor, this, newParent, copyName)

    @Throws(IOException::class)
    fun getOutputStream(requestor: Any?): OutputStream = getOutputStream(requestor, -1, -1)

    @Throws(IOException::class)
    open fun setBinaryContent(content: ByteArray) = setBinaryContent(content, -1, -1, this)

    @Throws(IOException::class)
    open fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long) =
        setBinaryContent(content, newModificationStamp, newTimeStamp, this)

    @Throws(IOException::class)
    open fun setBinaryContent(content: ByteArray, newModificationStamp: Long, newTimeStamp: Long, requestor: Any?) {
        getOutputStream(requestor, newModificationStamp, newTimeStamp).use { it.write(content) }
    }

    @Throws(IOException::class)
    open fun contentsToByteArray(cacheContent: Boolean): ByteArray = contentsToByteArray()

    open fun refresh(asynchronous: Boolean, recursive: Boolean) = refresh(asynchronous, recursive, null)

    open fun toNioPath(): Path = fileSystem.getNioPath(this) ?: throw UnsupportedOperationException("Not a local file: $this")

    override fun toString(): String = url
}
