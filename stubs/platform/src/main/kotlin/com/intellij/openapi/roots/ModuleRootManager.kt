// Stand-in for the IntelliJ Platform's ModuleRootManager: a plain host implementation, not the real platform.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

/** The roots of the project's one module: its content root is the project folder. */
class ModuleRootManager private constructor(val module: Module) {
    val contentRoots: Array<VirtualFile> get() = ProjectRootManager.getInstance(module.getProject()).contentRoots
    val sourceRoots: Array<VirtualFile> get() = contentRoots
    val fileIndex: ProjectFileIndex get() = ProjectFileIndex.getInstance(module.getProject())
    fun orderEntries(): OrderEnumerator = OrderEnumerator(contentRoots)
    val dependencies: Array<Module> get() = emptyArray()

    companion object {
        @JvmStatic fun getInstance(module: Module): ModuleRootManager = ModuleRootManager(module)
    }
}
