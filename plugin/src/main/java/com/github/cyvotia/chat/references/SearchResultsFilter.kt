package com.github.cyvotia.chat.references

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager

/**
 * Filters out certain files and folders from search results (e.g. picture files and binary files).
 */
internal data class SearchResultsFilter(private val project: Project) {

    /**
     * Extensions are matched after lowercasing, so "PNG" and "png" are both excluded.
     */
    private val excludedFileExtensions = setOf(
        "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "ico", "webp", "raw", // Pictures
        "indd", "ai", "eps", "pdf", // Adobe files
        "bin", "exe", "dat", "dll", "so", "class", "jar", "app", "dmg", "iso", "img", // Executables
        "docx", "pptx", "xlsx", // Microsoft Office
        "mp3", "wav", "flac", "mp4", "avi", "mov" // Audio and video files
    )

    /**
     * Directories are always excluded. A file is excluded when its extension is listed or its PSI
     * file type reports binary; files without an extension go straight to the binary check.
     */
    fun isExcluded(item: PsiFileSystemItem): Boolean {
        if (item.isDirectory) {
            return true
        }

        // Check explicitly excluded file extensions first, then fall back to the file type's binary flag.
        val virtualFile = item.virtualFile ?: return true
        val fileExtension = virtualFile.extension?.lowercase()
        if (fileExtension != null && fileExtension in excludedFileExtensions) {
            return true
        }

        // When no PSI file is found, the item is kept.
        val file = PsiManager.getInstance(project).findFile(virtualFile)
        return file?.fileType?.isBinary == true
    }

    fun isNotExcluded(item: PsiFileSystemItem): Boolean = !isExcluded(item)
}
