// Stand-in for the IntelliJ Platform's withBackgroundProgress: a plain host implementation, not the real platform.
@file:JvmName("TasksKt")
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Runs [action] (the host shows no progress UI; the title goes to the log at debug level). */
suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    com.intellij.openapi.diagnostic.Logger.getInstance("#com.intellij.platform.ide.progress").debug("Background progress: $title")
    return coroutineScope { action() }
}

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T =
    withBackgroundProgress(project, title, action)

suspend fun <T> withModalProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
    withBackgroundProgress(project, title, action)
