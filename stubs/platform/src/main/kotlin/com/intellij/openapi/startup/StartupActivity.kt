// Stand-in for the IntelliJ Platform's StartupActivity: a plain host implementation, not the real platform.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

fun interface StartupActivity {
    fun runActivity(project: Project)

    interface DumbAware : StartupActivity, com.intellij.openapi.project.DumbAware
    interface Background : StartupActivity, com.intellij.openapi.project.DumbAware
}
