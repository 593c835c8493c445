// Stand-in for the IntelliJ Platform's application coroutine helpers (EDT, readAction, runInEdt...): a plain host implementation, not the real platform.
@file:JvmName("CoroutinesKt")
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The Swing event dispatch thread as a coroutine dispatcher. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

/**
 * The modality is dropped because the element is empty, unlike the platform, which carries the
 * modality state into the coroutine.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { action() })

/**
 * Runs at once without waiting for indexing to finish, and constrainedReadAction below ignores its
 * constraints; the platform waits for smart mode.
 */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = readAction(action)

suspend fun <T> constrainedReadAction(vararg constraints: Any, action: () -> T): T = readAction(action)

suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) {
    ApplicationManager.getApplication().runWriteAction(com.intellij.openapi.util.Computable { action() })
}

suspend fun <T> edtWriteAction(action: () -> T): T = writeAction(action)

suspend fun <T> readAndWriteAction(action: () -> T): T = writeAction(action)

fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { action() })

fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(com.intellij.openapi.util.Computable { action() })

/** Runs now when on the EDT, otherwise later on it. */
fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
    if (SwingUtilities.isEventDispatchThread()) runnable()
    else ApplicationManager.getApplication().invokeLater(Runnable { runnable() }, modalityState ?: ModalityState.defaultModalityState())
}

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) {
    ApplicationManager.getApplication().invokeLater(Runnable { runnable() }, modalityState ?: ModalityState.defaultModalityState())
}

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return runnable()
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait({ result = runCatching(runnable) }, modalityState ?: ModalityState.defaultModalityState())
    return result!!.getOrThrow()
}

fun runUndoTransparentWriteAction(runnable: () -> Unit) = runWriteAction(runnable)
