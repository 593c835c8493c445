// Stand-in for the IntelliJ Platform's ApplicationManager: a plain host implementation, not the real platform.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable

/** Holds the running [Application]; the host's boot (com.intellij.idea.IdeHost) sets it. */
object ApplicationManager {
    @Volatile
    private var app: Application? = null

    @JvmStatic
    fun getApplication(): Application = app ?: throw IllegalStateException(
        "The application is not running: boot the host first (com.intellij.idea.IdeHost.boot())")

    @JvmStatic
    fun getApplicationOrNull(): Application? = app

    @JvmStatic
    fun setApplication(instance: Application?) {
        app = instance
    }

    @JvmStatic
    fun setApplication(instance: Application, parent: Disposable) {
        val old = app
        app = instance
        com.intellij.openapi.util.Disposer.register(parent) { app = old }
    }
}
