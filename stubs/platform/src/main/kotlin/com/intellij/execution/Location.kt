// Stand-in for the IntelliJ Platform's Location: a plain host implementation, not the real platform.
package com.intellij.execution

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/** A place in the project (a PSI element, its file and where to open it), e.g. where a test was reported. */
abstract class Location<E : PsiElement> {
    abstract val psiElement: E
    abstract val project: Project
    open val virtualFile: VirtualFile? get() = psiElement.containingFile?.virtualFile
    open val openFileDescriptor: OpenFileDescriptor? get() = virtualFile?.let { OpenFileDescriptor(project, it) }

    companion object {
        /** Reads `file://path[:line]` (line 1-based) into a location of that file, or null when no such file. */
        @JvmStatic
        fun fromUrl(project: Project, url: String): Location<PsiElement>? {
            val match = Regex("^(.*?)(?::(\\d+))?$").find(url) ?: return null
            val path = match.groupValues[1]
            val line = match.groupValues[2].toIntOrNull()?.minus(1)
            val file = VirtualFileManager.getInstance().findFileByUrl(if (path.contains("://")) path else "file://$path") ?: return null
            val psi = PsiManager.getInstance(project).findFile(file) ?: return null
            return object : Location<PsiElement>() {
                override val psiElement: PsiElement = psi
                override val project: Project = project
                override val virtualFile: VirtualFile = file
                override val openFileDescriptor: OpenFileDescriptor =
                    if (line != null) OpenFileDescriptor(project, file, line, 0) else OpenFileDescriptor(project, file)
            }
        }
    }
}
