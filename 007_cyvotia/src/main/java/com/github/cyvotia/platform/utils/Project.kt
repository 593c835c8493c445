package com.github.cyvotia.platform.utils

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.TimeoutException

/**
 * Fallback order is focused project, then first open project, then the default project; the result
 * is never null.
 */
fun ProjectManager.getBestProject(): Project {
    // first: try to use the currently focused project, if any
    val context = try {
        DataManager.getInstance()
            .dataContextFromFocusAsync
            .blockingGet(1000)
    } catch (e: TimeoutException) {
        null
    }

    val project: Project = if (context != null) {
        // found a context from data-context/focus
        context.getData(CommonDataKeys.PROJECT) ?: openProjects.firstOrNull() ?: defaultProject
    } else {
        // could not find a context from data-context/focus
        openProjects.firstOrNull() ?: defaultProject
    }

    return project
}
