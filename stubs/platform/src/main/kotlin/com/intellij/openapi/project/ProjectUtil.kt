// Stand-in for the IntelliJ Platform's ProjectUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
    /** The project's folder as a VirtualFile. */
    @JvmStatic
    fun guessProjectDir(project: Project): VirtualFile? = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}
