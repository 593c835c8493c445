// Stand-in for the IntelliJ Platform's application: a plain host implementation, not the real platform.
package com.intellij.openapi.application.impl

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.stores.StateStore
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.ServiceDescriptor
import com.intellij.util.concurrency.AppExecutorUtil
import java.awt.GraphicsEnvironment
import java.lang.reflect.InvocationTargetException
import java.nio.file.Paths
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.function.BooleanSupplier
import javax.swing.SwingUtilities

/**
 * The host's application. Read actions just run (the EDT and pooled threads share data without a lock); write actions
 * are serialized by one lock. Unit-test mode: system property `idea.is.unit.test=true`; internal mode `idea.is.internal`.
 */
class ApplicationImpl : ComponentManagerImpl("Application", null), Application {
    override val level: Service.Level get() = Service.Level.APP

    override val stateStore: StateStore = StateStore("application") { spec ->
        when (spec) {
            "\$CACHE_FILE\$" -> Paths.get(PathManager.getSystemPath(), "app-cache.xml")
            else -> Paths.get(PathManager.getOptionsPath(), spec.removePrefix("\$APP_CONFIG\$/"))
        }
    }

    private val writeLock = Any()
    @Volatile private var writeThread: Thread? = null
    var exitHandler: (() -> Unit)? = null

    override fun registrations(): Map<String, ServiceDescriptor> =
        PluginManagerCore.descriptors().flatMap { it.appServices }.associateBy { it.key }

    override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(wrap(runnable))
    /**
     * The ModalityState is dropped here, so the runnable may run while a modal dialog is open; the
     * platform holds it back until a state that permissive is current.
     */
    override fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)
    override fun invokeLater(runnable: Runnable, expired: BooleanSupplier) =
        SwingUtilities.invokeLater { if (!expired.asBoolean) wrap(runnable).run() }
    override fun invokeLater(runnable: Runnable, state: ModalityState, expired: BooleanSupplier) = invokeLater(runnable, expired)

    private fun wrap(r: Runnable) = Runnable {
        try { r.run() } catch (e: Throwable) {
            if (e !is com.intellij.openapi.progress.ProcessCanceledException) LOG.error("Error in EDT task", e)
        }
    }

    override fun invokeAndWait(runnable: Runnable) {
        if (SwingUtilities.isEventDispatchThread()) { runnable.run(); return }
        try {
            SwingUtilities.invokeAndWait(runnable)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    override fun invokeAndWait(runnable: Runnable, modalityState: ModalityState) = invokeAndWait(runnable)

    override fun executeOnPooledThread(action: Runnable): Future<*> = AppExecutorUtil.getAppExecutorService().submit {
        try { action.run() } catch (e: Throwable) { LOG.error("Error in pooled thread", e); throw e }
    }

    override fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = AppExecutorUtil.getAppExecutorService().submit(action)

    /**
     * Runs with no read lock, unlike the platform, where a read action holds the read lock and
     * cannot overlap a write action.
     */
    override fun runReadAction(action: Runnable) = action.run()
    override fun <T> runReadAction(computation: Computable<T>): T = computation.compute()
    override fun <T, E : Throwable> runReadAction(computation: ThrowableComputable<T, E>): T = computation.compute()

    override fun runWriteAction(action: Runnable) { runWriteAction(Computable { action.run() }) }
    override fun <T> runWriteAction(computation: Computable<T>): T = synchronized(writeLock) {
        val prev = writeThread
        writeThread = Thread.currentThread()
        try { computation.compute() } finally { writeThread = prev }
    }
    override fun <T, E : Throwable> runWriteAction(computation: ThrowableComputable<T, E>): T = runWriteAction(Computable { computation.compute() })

    override val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
    /**
     * Always true here; on the platform a thread that has neither read nor write access gets
     * false.
     */
    override val isReadAccessAllowed: Boolean get() = true
    override val isWriteAccessAllowed: Boolean get() = writeThread === Thread.currentThread()
    override fun assertIsDispatchThread() {
        if (!isDispatchThread) LOG.warn("Access is allowed from the event dispatch thread only (${Thread.currentThread().name})")
    }
    override fun assertIsNonDispatchThread() {
        if (isDispatchThread) LOG.warn("Access from the event dispatch thread is not allowed")
    }
    /**
     * Both assertions do nothing here, while the platform reports an error when the access is
     * missing.
     */
    override fun assertReadAccessAllowed() {}
    override fun assertWriteAccessAllowed() {}

    override val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"
    override val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless() || System.getProperty("idea.host.headless") == "true"
    override val isInternal: Boolean get() = System.getProperty("idea.is.internal") == "true"
    /**
     * Always true here; on the platform it is true only while an IDE window has focus.
     */
    override val isActive: Boolean get() = true

    /** As on the platform: the open documents are written to their files, then the settings are saved. */
    override fun saveAll() {
        runCatching { com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments() }
        saveState()
        com.intellij.openapi.project.ProjectManager.getInstanceIfCreated()?.openProjects?.forEach { it.save() }
    }

    override fun exit() {
        val h = exitHandler
        if (h != null) h() else com.intellij.idea.IdeHost.exit()
    }

    companion object {
        private val LOG = com.intellij.openapi.diagnostic.Logger.getInstance(ApplicationImpl::class.java)
    }
}
