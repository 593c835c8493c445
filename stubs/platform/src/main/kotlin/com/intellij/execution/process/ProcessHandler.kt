// Stand-in for the IntelliJ Platform's ProcessHandler: a plain host implementation, not the real platform.
package com.intellij.execution.process

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A running process seen through listeners: start, text (in arrival order, one event at a time),
 * termination with the exit code.
 */
abstract class ProcessHandler : UserDataHolderBase() {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val terminated = CountDownLatch(1)
    private val eventLock = Any()

    @Volatile
    private var startNotified = false

    @Volatile
    private var terminating = false

    @Volatile
    private var processTerminated = false

    @Volatile
    private var exitCode: Int? = null

    protected abstract fun destroyProcessImpl()
    protected abstract fun detachProcessImpl()
    abstract fun detachIsDefault(): Boolean
    abstract fun getProcessInput(): OutputStream?

    fun addProcessListener(listener: ProcessListener) {
        listeners.add(listener)
    }

    fun addProcessListener(listener: ProcessListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
    }

    fun removeProcessListener(listener: ProcessListener) {
        listeners.remove(listener)
    }

    /** Tells the listeners the process has started; output is delivered only after this. */
    open fun startNotify() {
        synchronized(eventLock) {
            if (startNotified) return
            startNotified = true
            val event = ProcessEvent(this)
            listeners.forEach { it.startNotified(event) }
        }
    }

    fun isStartNotified(): Boolean = startNotified

    /**
     * Destroy runs at once here, even before startNotify, and so do detach and the termination
     * events; the platform's handler holds all three back until startNotify has been called.
     */
    fun destroyProcess() {
        if (!beginTermination(true)) return
        destroyProcessImpl()
    }

    fun detachProcess() {
        if (!beginTermination(false)) return
        detachProcessImpl()
    }

    private fun beginTermination(destroy: Boolean): Boolean {
        synchronized(eventLock) {
            if (terminating || processTerminated) return false
            terminating = true
            val event = ProcessEvent(this)
            listeners.forEach { it.processWillTerminate(event, destroy) }
        }
        return true
    }

    fun isProcessTerminating(): Boolean = terminating && !processTerminated
    fun isProcessTerminated(): Boolean = processTerminated
    fun getExitCode(): Int? = exitCode

    open fun notifyTextAvailable(text: String, outputType: Key<*>) {
        synchronized(eventLock) {
            val event = ProcessEvent(this, text)
            listeners.forEach { it.onTextAvailable(event, outputType) }
        }
    }

    protected fun notifyProcessTerminated(exitCode: Int) {
        synchronized(eventLock) {
            if (processTerminated) return
            this.exitCode = exitCode
            if (!terminating) {
                terminating = true
                val willTerminate = ProcessEvent(this, exitCode)
                listeners.forEach { it.processWillTerminate(willTerminate, false) }
            }
            processTerminated = true
            val event = ProcessEvent(this, exitCode)
            listeners.forEach { it.processTerminated(event) }
        }
        terminated.countDown()
    }

    protected fun notifyProcessDetached() = notifyProcessTerminated(0)

    fun waitFor(): Boolean {
        terminated.await()
        return true
    }

    fun waitFor(timeoutInMilliseconds: Long): Boolean = terminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS)
}
