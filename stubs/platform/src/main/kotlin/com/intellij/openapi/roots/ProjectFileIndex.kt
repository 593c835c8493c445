// Stand-in for the IntelliJ Platform's ProjectFileIndex: a plain host implementation, not the real platform.
package com.intellij.openapi.roots

import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter

/**
 * The project's content is its folder (one content root, one module). Excluded: the `.idea` folder and the usual build
 * output and dependency folders; ignored: names the file type manager ignores (.git, node_modules ...).
 */
open class ProjectFileIndex(val project: Project) {
    /**
     * Exclusion here is a fixed set of folder names matched at any depth below the content root,
     * whereas the platform excludes only the folders set as excluded for the project's modules.
     */
    private val excludedNames = setOf(".idea", "build", "out", "target", ".gradle")

    fun getContentRootForFile(file: VirtualFile): VirtualFile? =
        ProjectRootManager.getInstance(project).contentRoots.firstOrNull { isAncestorOrSelf(it, file) }

    fun getContentRootForFile(file: VirtualFile, honorExclusion: Boolean): VirtualFile? =
        if (honorExclusion && isExcluded(file)) null else getContentRootForFile(file)

    /**
     * Every non-excluded content file counts as source and gets its content root back, whereas the
     * platform returns null outside folders marked as source roots.
     */
    fun getSourceRootForFile(file: VirtualFile): VirtualFile? = if (isInSourceContent(file)) getContentRootForFile(file) else null

    fun getModuleForFile(file: VirtualFile): Module? = if (isInContent(file)) ModuleManager.getInstance(project).modules.firstOrNull() else null

    fun isInContent(file: VirtualFile): Boolean = getContentRootForFile(file) != null && !isExcluded(file)

    fun isInProject(file: VirtualFile): Boolean = isInContent(file)

    fun isInProjectOrExcluded(file: VirtualFile): Boolean = getContentRootForFile(file) != null

    fun isInSourceContent(file: VirtualFile): Boolean = isInContent(file)

    /**
     * Test content is judged by a path segment named test or tests, whereas the platform uses
     * folders marked as test source roots.
     */
    fun isInTestSourceContent(file: VirtualFile): Boolean =
        isInContent(file) && relativeParts(file).any { it == "test" || it == "tests" }

    fun isInLibrary(file: VirtualFile): Boolean = false

    fun isInLibraryClasses(file: VirtualFile): Boolean = false

    fun isInLibrarySource(file: VirtualFile): Boolean = false

    fun isExcluded(file: VirtualFile): Boolean {
        if (getContentRootForFile(file) == null) return false
        return relativeParts(file).any { it in excludedNames } || isUnderIgnored(file)
    }

    fun isUnderIgnored(file: VirtualFile): Boolean {
        val ftm = FileTypeManager.getInstance()
        var f: VirtualFile? = file
        while (f != null) {
            if (ftm.isFileIgnored(f.name)) return true
            if (ProjectRootManager.getInstance(project).contentRoots.any { it == f }) return false
            f = f.parent
        }
        return false
    }

    /** Visits the content files and folders (not excluded ones) until [processor] returns false. */
    fun iterateContent(processor: ContentIterator): Boolean = iterateContent(processor, null)

    fun iterateContent(processor: ContentIterator, filter: VirtualFileFilter?): Boolean {
        for (root in ProjectRootManager.getInstance(project).contentRoots) {
            if (!iterateContentUnderDirectory(root, processor, filter)) return false
        }
        return true
    }

    fun iterateContentUnderDirectory(dir: VirtualFile, processor: ContentIterator): Boolean = iterateContentUnderDirectory(dir, processor, null)

    fun iterateContentUnderDirectory(dir: VirtualFile, processor: ContentIterator, filter: VirtualFileFilter?): Boolean {
        if (!dir.isValid || isExcluded(dir)) return true
        if (filter == null || filter.accept(dir)) { if (!processor.processFile(dir)) return false }
        if (dir.isDirectory) for (child in dir.children ?: emptyArray()) {
            if (!iterateContentUnderDirectory(child, processor, filter)) return false
        }
        return true
    }

    private fun relativeParts(file: VirtualFile): List<String> {
        val root = getContentRootForFile(file) ?: return emptyList()
        return file.path.removePrefix(root.path).split('/').filter { it.isNotEmpty() }
    }

    private fun isAncestorOrSelf(ancestor: VirtualFile, file: VirtualFile): Boolean =
        file.path == ancestor.path || file.path.startsWith(ancestor.path.trimEnd('/') + "/")

    companion object {
        private val KEY = Key.create<ProjectFileIndex>("host.projectFileIndex")

        @JvmStatic
        fun getInstance(project: Project): ProjectFileIndex {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return ProjectFileIndex(project).also { project.putUserData(KEY, it) }
            }
        }

        internal fun projectDir(project: Project): VirtualFile? = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
    }
}
