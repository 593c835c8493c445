/*
 * Holds its text in memory: the content setter, setContent and a closed output stream each replace
 * it and advance the modification stamp, while timeStamp stays at the creation time. In this stub
 * setContent ignores its requestor and fireEvent arguments, and no write checks isWritable.
 */
package com.intellij.testFramework
// Stand-in for the IntelliJ Platform's LightVirtualFile: a plain in-memory file, not the real platform.
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

open class LightVirtualFile @JvmOverloads constructor(
    private var myName: String = "",
    private var assignedType: FileType? = null,
    private var myContent: CharSequence = "",
    private var myModStamp: Long = System.currentTimeMillis(),
) : VirtualFile() {
    private var myLanguage: Language? = null
    private var myWritable = true
    private val created = System.currentTimeMillis()

    constructor(name: String, content: CharSequence) : this(name, null, content)
    constructor(name: String, language: Language, content: CharSequence) : this(name, language.associatedFileType, content) {
        myLanguage = language
    }

    open var content: CharSequence
        get() = myContent
        set(value) { myContent = value; myModStamp++ }

    fun setContent(requestor: Any?, content: CharSequence, fireEvent: Boolean) { this.content = content }

    open var language: Language?
        get() = myLanguage
        set(value) {
            myLanguage = value
            val type = value?.associatedFileType
            if (type != null) assignedType = type
        }

    open var originalFile: VirtualFile? = null

    /** Host: the file type given explicitly (constructor or setter), if any. */
    fun getAssignedFileType(): FileType? = assignedType

    override var fileType: FileType
        get() = assignedType ?: FileTypeManager.getInstance().getFileTypeByFileName(myName)
        set(value) {
            assignedType = value
            if (value is LanguageFileType) myLanguage = value.language
        }

    override val name: String get() = myName
    fun rename(newName: String) { myName = newName }
    override val fileSystem: VirtualFileSystem get() = FileSystem
    override val path: String get() = "/$myName"
    override val url: String get() = "light://$path"
    override val isDirectory: Boolean get() = false
    override val isValid: Boolean get() = true
    override val parent: VirtualFile? get() = null
    override val children: Array<VirtualFile> get() = emptyArray()
    override val timeStamp: Long get() = created
    override val modificationStamp: Long get() = myModStamp
    override val length: Long get() = contentsToByteArray().size.toLong()
    override val inputStream: InputStream get() = ByteArrayInputStream(contentsToByteArray())
    override var isWritable: Boolean
        get() = myWritable
        set(value) { myWritable = value }

    override fun contentsToByteArray(): ByteArray = myContent.toString().toByteArray(charset)

    override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream =
        object : ByteArrayOutputStream() {
            override fun close() {
                myContent = String(toByteArray(), charset)
                myModStamp = if (newModificationStamp >= 0) newModificationStamp else myModStamp + 1
            }
        }

    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) { postRunnable?.run() }
    override fun toString(): String = "LightVirtualFile: $path"

    /** The file system of in-memory files. */
    object FileSystem : VirtualFileSystem() {
        override val protocol: String get() = "mock"
        override fun findFileByPath(path: String): VirtualFile? = null
        override fun refresh(asynchronous: Boolean) {}
        override fun refreshAndFindFileByPath(path: String): VirtualFile? = null
    }
}
