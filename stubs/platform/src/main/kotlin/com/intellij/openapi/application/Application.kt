// Stand-in for the IntelliJ Platform's Application: a plain host implementation, not the real platform.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import java.util.concurrent.Callable
import java.util.concurrent.Future

interface Application : ComponentManager {
    fun invokeLater(runnable: Runnable)
    fun invokeLater(runnable: Runnable, state: ModalityState)
    fun invokeLater(runnable: Runnable, expired: java.util.function.BooleanSupplier)
    fun invokeLater(runnable: Runnable, state: ModalityState, expired: java.util.function.BooleanSupplier)
    fun invokeAndWait(runnable: Runnable)
    fun invokeAndWait(runnable: Runnable, modalityState: ModalityState)
    fun invokeLaterOnWriteThread(runnable: Runnable) = invokeLater(runnable)

    fun executeOnPooledThread(action: Runnable): Future<*>
    fun <T> executeOnPooledThread(action: Callable<T>): Future<T>

    fun runReadAction(action: Runnable)
    fun <T> runReadAction(computation: Computable<T>): T
    fun <T, E : Throwable> runReadAction(computation: ThrowableComputable<T, E>): T
    fun runWriteAction(action: Runnable)
    fun <T> runWriteAction(computation: Computable<T>): T
    fun <T, E : Throwable> runWriteAction(computation: ThrowableComputable<T, E>): T
    fun tryRunReadAction(action: Runnable): Boolean { runReadAction(action); return true }

    val isDispatchThread: Boolean
    val isWriteIntentLockAcquired: Boolean get() = isDispatchThread
    val isReadAccessAllowed: Boolean
    val isWriteAccessAllowed: Boolean
    fun assertIsDispatchThread()
    fun assertIsNonDispatchThread()
    fun assertReadAccessAllowed()
    fun assertWriteAccessAllowed()

    val isUnitTestMode: Boolean
    val isHeadlessEnvironment: Boolean
    val isCommandLine: Boolean get() = isHeadlessEnvironment
    val isInternal: Boolean
    val isEAP: Boolean get() = false
    val isActive: Boolean

    fun getDefaultModalityState(): ModalityState = ModalityState.nonModal()
    fun getCurrentModalityState(): ModalityState = ModalityState.nonModal()
    fun getModalityStateForComponent(c: java.awt.Component): ModalityState = ModalityState.stateForComponent(c)
    fun getNoneModalityState(): ModalityState = ModalityState.nonModal()
    fun getAnyModalityState(): ModalityState = ModalityState.any()

    fun saveAll()
    fun saveSettings() = saveAll()
    fun exit()
    fun exit(force: Boolean, exitConfirmed: Boolean) = exit()
    /**
     * Restart only exits here, and exit(force, exitConfirmed) drops both flags; the platform
     * relaunches the IDE on restart.
     */
    fun restart() = exit()

    /**
     * The listener and parent are ignored, so write-action callbacks never arrive, while the
     * platform registers the listener until parent is disposed.
     */
    fun addApplicationListener(listener: ApplicationListener, parent: com.intellij.openapi.Disposable) {}
}
