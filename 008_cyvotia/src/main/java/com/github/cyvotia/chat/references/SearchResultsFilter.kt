/*
 * Decides which file-system items to leave out of search results. Directories are dropped first,
 * then files whose extension is in a fixed set, then files whose PSI file type reports itself as
 * binary, and anything else is kept.
 */
package com.github.cyvotia.chat.references

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager

data class SearchResultsFilter(private val project: Project) {
    private val excludedFileExtensions = setOf(
        "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "ico", "webp", "raw", // Images
        "indd", "ai", "eps", "pdf", "bin", "exe", "dat", "dll", "so", // Graphics & binary
        "class", "jar", "app", "dmg", "iso", "img", // Binary executables
        "docx", "pptx", "xlsx",  // MS Office
        "mp3", "wav", "flac", // Audio
        "mp4", "avi", "mov", // Video
    )

    fun isExcluded(item: PsiFileSystemItem): Boolean {
        // Exclude directories
        if (item.isDirectory) return true

        // Exclude based on file extension
        val extension = item.virtualFile.extension
        // The check ignores case, so both "PNG" and "png" are excluded, and files with no
        // extension skip this check.
        if (extension != null && extension.lowercase() in excludedFileExtensions) return true

        // Exclude non-text files
        val psiFile = PsiManager.getInstance(project).findFile(item.virtualFile)
        // If no PSI file is found for the item, it falls through and is kept.
        psiFile?.fileType?.let { if (it.isBinary) return true }

        return false
    }

    /**
     * The negated form, for use as a filter predicate.
     */
    fun isNotExcluded(psiFile: PsiFileSystemItem): Boolean = !isExcluded(psiFile)
}
