// Stand-in for the IntelliJ Platform's ProjectCoreUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.project

object ProjectCoreUtil {
    /** True for files of the project's settings folder (`.idea`) or old-style project/workspace files. */
    @JvmStatic
    fun isProjectOrWorkspaceFile(file: Any?): Boolean {
        val path = try {
            file?.javaClass?.getMethod("getPath")?.invoke(file) as? String
        } catch (_: Exception) { null } ?: file?.toString() ?: return false
        val p = path.replace('\\', '/')
        return p.contains("/${Project.DIRECTORY_STORE_FOLDER}/") || p.endsWith("/${Project.DIRECTORY_STORE_FOLDER}") ||
            p.endsWith(".ipr") || p.endsWith(".iws")
    }
}
