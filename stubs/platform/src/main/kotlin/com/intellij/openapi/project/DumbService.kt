// Stand-in for the IntelliJ Platform's DumbService: a plain host implementation, not the real platform (the host never indexes).
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

open class DumbService(val project: Project) {
    /**
     * Fixed at false in this stub, so nothing here ever waits for indexing, whereas the platform's
     * DumbService reports true while indexes are being built.
     */
    val isDumb: Boolean get() = false

    fun runWhenSmart(runnable: Runnable) = runnable.run()

    fun smartInvokeLater(runnable: Runnable) = ApplicationManager.getApplication().invokeLater(runnable)

    fun <T> runReadActionInSmartMode(computable: com.intellij.openapi.util.Computable<T>): T =
        ApplicationManager.getApplication().runReadAction(computable)

    fun waitForSmartMode() {}

    interface DumbModeListener {
        fun enteredDumbMode() {}
        fun exitDumbMode() {}
    }

    companion object {
        @JvmField
        val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java)

        private val instances = java.util.concurrent.ConcurrentHashMap<Project, DumbService>()

        @JvmStatic
        fun getInstance(project: Project): DumbService = instances.getOrPut(project) { DumbService(project) }

        @JvmStatic
        fun isDumb(project: Project): Boolean = false

        @JvmStatic
        fun isDumbAware(o: Any?): Boolean = if (o is PossiblyDumbAware) o.isDumbAware() else o is DumbAware
    }
}
