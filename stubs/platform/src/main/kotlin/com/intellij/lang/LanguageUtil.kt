package com.intellij.lang
// Stand-in for the IntelliJ Platform's LanguageUtil: the language a file's type names.

import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object LanguageUtil {
    @JvmStatic
    fun getLanguageForPsi(project: Project, file: VirtualFile?): Language? =
        (file?.fileType as? LanguageFileType)?.language
}
