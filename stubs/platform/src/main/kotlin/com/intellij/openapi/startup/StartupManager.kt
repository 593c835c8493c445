// Stand-in for the IntelliJ Platform's StartupManager: a plain host implementation, not the real platform.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

abstract class StartupManager {
    abstract fun runAfterOpened(runnable: Runnable)
    abstract fun runWhenProjectIsInitialized(runnable: Runnable)
    abstract fun postStartupActivityPassed(): Boolean

    companion object {
        @JvmStatic
        fun getInstance(project: Project): StartupManager = project.getService(StartupManager::class.java)
    }
}
