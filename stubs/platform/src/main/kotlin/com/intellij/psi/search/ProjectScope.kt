// Stand-in for the IntelliJ Platform's ProjectScope: a plain host implementation, not the real platform.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

object ProjectScope {
    @JvmStatic fun getProjectScope(project: Project): GlobalSearchScope = GlobalSearchScope.projectScope(project)
    @JvmStatic fun getAllScope(project: Project): GlobalSearchScope = GlobalSearchScope.allScope(project)
    /** The host has no libraries: an empty scope. */
    @JvmStatic fun getLibrariesScope(project: Project): GlobalSearchScope = GlobalSearchScope.libraries(project)
}
