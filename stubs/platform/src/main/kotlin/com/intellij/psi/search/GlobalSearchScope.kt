// Stand-in for the IntelliJ Platform's GlobalSearchScope: a plain host implementation, not the real platform.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A set of files: here either the project's folder or everything. */
abstract class GlobalSearchScope(val project: Project?) {
    abstract fun contains(file: VirtualFile): Boolean
    open val displayName: String get() = "Scope"

    private class ProjectFolder(project: Project) : GlobalSearchScope(project) {
        /**
         * Membership here is a path prefix under basePath, whereas the platform's project scope
         * goes by the project file index, so excluded folders and content roots elsewhere are
         * treated differently.
         */
        override fun contains(file: VirtualFile): Boolean {
            val base = project?.basePath ?: return false
            return file.path == base || file.path.startsWith("$base/")
        }
        override val displayName: String get() = "Project Files"
    }

    private class Everything(project: Project?) : GlobalSearchScope(project) {
        override fun contains(file: VirtualFile): Boolean = true
        override val displayName: String get() = "All Places"
    }

    private class Nothing(project: Project?) : GlobalSearchScope(project) {
        override fun contains(file: VirtualFile): Boolean = false
        override val displayName: String get() = "Libraries"
    }

    companion object {
        @JvmStatic fun allScope(project: Project): GlobalSearchScope = Everything(project)
        @JvmStatic fun projectScope(project: Project): GlobalSearchScope = ProjectFolder(project)
        @JvmStatic fun everythingScope(project: Project): GlobalSearchScope = Everything(project)
        internal fun libraries(project: Project): GlobalSearchScope = Nothing(project)
    }
}
