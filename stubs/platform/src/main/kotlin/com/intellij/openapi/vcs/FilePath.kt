// Stand-in for the IntelliJ Platform's FilePath: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.VirtualFile
import java.io.File

interface FilePath {
    val path: String
    val name: String
    val isDirectory: Boolean
    val ioFile: File
    val virtualFile: VirtualFile?
    val parentPath: FilePath?
    val presentableUrl: String get() = path
}
