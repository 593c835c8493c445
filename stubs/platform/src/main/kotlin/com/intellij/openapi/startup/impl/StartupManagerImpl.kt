// Stand-in for the IntelliJ Platform's startup manager: a plain host implementation, not the real platform.
package com.intellij.openapi.startup.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupManager
import java.util.concurrent.CopyOnWriteArrayList

class StartupManagerImpl(@Suppress("unused") private val project: Project) : StartupManager() {
    @Volatile private var passed = false
    private val pending = CopyOnWriteArrayList<Runnable>()

    /**
     * Joins the same queue as runWhenProjectIsInitialized in this stub, unlike the platform, which
     * runs it at a later stage.
     */
    override fun runAfterOpened(runnable: Runnable) = runWhenProjectIsInitialized(runnable)

    override fun runWhenProjectIsInitialized(runnable: Runnable) {
        synchronized(this) {
            if (!passed) { pending.add(runnable); return }
        }
        runnable.run()
    }

    override fun postStartupActivityPassed(): Boolean = passed

    fun startupActivitiesPassed() {
        val list = synchronized(this) { passed = true; pending.toList().also { pending.clear() } }
        list.forEach { it.run() }
    }
}
