// Stand-in for the IntelliJ Platform's ProjectActivity: a plain host implementation, not the real platform.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Runs (in a coroutine, off the EDT) after a project opened. */
interface ProjectActivity {
    suspend fun execute(project: Project)
}
