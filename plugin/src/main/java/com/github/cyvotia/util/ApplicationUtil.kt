package com.github.cyvotia.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/**
 * Helpers about the running application.
 */
object ApplicationUtil {
    /** The first open project that is not disposed, or null. */
    @JvmStatic
    fun findCurrentProject(): Project? {
        val open = ProjectManager.getInstance().openProjects.filterNot { it.isDisposed }
        return open.firstOrNull()
    }
}
