package com.github.cyvotia.platform.utils

import com.intellij.openapi.vfs.VirtualFile

/**
 * Gives the file of the current editor of the best project.
 */
interface FileService {
    val currentFile: File?
}

/**
 * Creates a new service object on each call. It holds no state of its own.
 */
fun FileService() = object : FileService {
    // Looked up on every read. It is null when getCurrentFile finds nothing for the project.
    override val currentFile: File?
        get() =
            getCurrentFile(project)?.let { File(it) }
}

fun File(file: VirtualFile) = object : File {
    override val uri = file.uri
}
