// Stand-in for the IntelliJ Platform's ProjectRootManager: a plain host implementation, not the real platform.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

/** One content root: the project folder; no SDK. */
open class ProjectRootManager(val project: Project) {
    val contentRoots: Array<VirtualFile> get() = listOfNotNull(ProjectFileIndex.projectDir(project)).toTypedArray()
    /**
     * Gives the same roots as contentRoots in this stub, unlike the platform, which gives the
     * source folders inside the content roots.
     */
    val contentSourceRoots: Array<VirtualFile> get() = contentRoots
    val contentRootUrls: List<String> get() = contentRoots.map { it.url }
    val fileIndex: ProjectFileIndex get() = ProjectFileIndex.getInstance(project)
    val projectSdk: Sdk? get() = null
    val projectSdkName: String? get() = null
    fun orderEntries(): OrderEnumerator = OrderEnumerator(contentRoots)

    companion object {
        private val KEY = Key.create<ProjectRootManager>("host.projectRootManager")

        @JvmStatic
        fun getInstance(project: Project): ProjectRootManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return ProjectRootManager(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
