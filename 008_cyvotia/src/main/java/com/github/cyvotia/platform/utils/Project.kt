/*
 * Extends the IntelliJ Project with shortcuts to the selected editor, project services, search
 * scopes, content-file iteration and message-bus subscriptions. Every subscription goes through
 * subscribe, which opens a new bus connection per call. The execution helpers wrap plain lambdas
 * in an ExecutionListener, and the build and debug variants filter on handler type or executor id
 * before forwarding. Test-runner events are relayed one-to-one to a TestExecutionListener.
 * ProjectManager.getBestProject picks the focused project, then falls back to the first open
 * project, then to the default project.
 */
package com.github.cyvotia.platform.utils

import com.intellij.build.process.BuildProcessHandler
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.ui.RunContentManager
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScope
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import java.util.concurrent.TimeoutException

/**
 * Computed on every read with no caching, so two reads can return different projects if focus
 * changes between them.
 */
val project: Project
    get() = ProjectUtils.getBestProject()

val Project.dir: VirtualFile?
    get() = ProjectUtil.guessProjectDir(this)

/**
 * The editor lookup runs inside runOnEdtAndWait, and its result becomes the getter's value; it is
 * null when no text editor is selected.
 */
val Project.currentEditor: Editor?
    get() = runOnEdtAndWait {
        FileEditorManager.getInstance(this).selectedTextEditor
    }

/**
 * Null whenever currentEditor is null, so currentFileUri is null in that case too.
 */
val Project.currentFile: VirtualFile?
    get() = currentEditor?.file

val Project.currentFileUri: String?
    get() = currentFile?.uri

/**
 * This getter and the service getters below call getInstance on each access instead of holding a
 * reference, so nothing is held beyond the call.
 */
val Project.runContentManager: RunContentManager
    get() {
        return RunContentManager.getInstance(this)
    }

val Project.index: ProjectFileIndex
    get() {
        return ProjectFileIndex.getInstance(this)
    }

val Project.fileStatusManager: FileStatusManager
    get() {
        return FileStatusManager.getInstance(this)
    }

val Project.projectScope: GlobalSearchScope
    get() {
        return ProjectScope.getProjectScope(this)
    }

val Project.librariesScope: GlobalSearchScope
    get() {
        return ProjectScope.getLibrariesScope(this)
    }


fun Project.newDataContext(): DataContext {
    return SimpleDataContext.getProjectContext(this)
}

/**
 * Defaults build an event with place "unknown", no presentation and a context that carries only
 * this project; pass a richer context when the action needs editor or file data.
 */
fun Project.newActionEvent(
    place: String = "unknown",
    presentation: Presentation? = null,
    context: DataContext = newDataContext()
): AnActionEvent {
    return AnActionEvent.createFromDataContext(place, presentation, context)
}

/**
 * Visits every non-directory content file that passes filter, calling iterator once per file, and
 * never stops early.
 */
fun Project.iterateFiles(
    filter: (VirtualFile) -> Boolean = { true },
    iterator: (VirtualFile) -> Unit
) {
    // The processor returns true so iteration always continues; directories reach this processor
    // but are skipped, so iterator only sees files.
    index.iterateContent({ file ->
        if (!file.isDirectory) iterator(file)
        true
    }) { file ->
        file.isDirectory || filter(file)
    }
}

/**
 * Each call opens its own connection and returns it, and the caller must disconnect it to stop
 * receiving events; calling twice with the same handler registers it twice.
 */
fun <T> Project.subscribe(topic: Topic<T>, handler: T): MessageBusConnection {
    return messageBus.run {
        connect().also {
            it.subscribe(topic, handler)
        }
    }
}

/**
 * The connection from subscribe is dropped here, so a listener registered through this path or the
 * helpers built on it cannot be disconnected by the caller.
 */
fun Project.subscribeToExecution(executionListener: ExecutionListener) {
    subscribe(ExecutionManager.EXECUTION_TOPIC, executionListener)
}

/**
 * Adapts four lambdas into one ExecutionListener; any callback left unset defaults to a no-op, so
 * callers pass only the phases they need.
 */
fun Project.subscribeToExecution(
    onStarting: (String, ExecutionEnvironment, ProcessHandler) -> Unit = { _, _, _ -> },
    onStarted: (String, ExecutionEnvironment, ProcessHandler) -> Unit = { _, _, _ -> },
    onTerminating: (String, ExecutionEnvironment, ProcessHandler) -> Unit = { _, _, _ -> },
    onTerminated: (String, ExecutionEnvironment, ProcessHandler, Int) -> Unit = { _, _, _, _ -> }
) {
    subscribeToExecution(object : ExecutionListener {
        override fun processStarting(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler
        ) = onStarting(executorId, env, handler)

        override fun processStarted(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler
        ) = onStarted(executorId, env, handler)

        override fun processTerminating(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler
        ) = onTerminating(executorId, env, handler)

        override fun processTerminated(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler,
            exitCode: Int
        ) = onTerminated(executorId, env, handler, exitCode)
    })
}

/**
 * Each of these four helpers registers a separate listener and connection, so calling two of them
 * yields two independent subscriptions, not one shared listener.
 */
fun Project.onExecutionStarting(handler: (String, ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToExecution(onStarting = handler)
}

fun Project.onExecutionStarted(handler: (String, ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToExecution(onStarted = handler)
}

fun Project.onExecutionTerminating(handler: (String, ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToExecution(onTerminating = handler)
}

fun Project.onExecutionTerminated(handler: (String, ExecutionEnvironment, ProcessHandler, Int) -> Unit) {
    subscribeToExecution(onTerminated = handler)
}

/**
 * Same four phases as subscribeToExecution, but the executor id is dropped from the callbacks, and
 * events are forwarded only for build processes.
 */
fun Project.subscribeToBuild(
    onStarting: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onStarted: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onTerminating: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onTerminated: (ExecutionEnvironment, ProcessHandler, Int) -> Unit = { _, _, _ -> },
) {
    subscribeToExecution(object : ExecutionListener {
        override fun processStarting(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler
        ) = ifBuild(handler) { onStarting(env, handler) }

        override fun processStarted(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler
        ) = ifBuild(handler) { onStarted(env, handler) }

        override fun processTerminating(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler
        ) = ifBuild(handler) { onTerminating(env, handler) }

        override fun processTerminated(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler,
            exitCode: Int
        ) = ifBuild(handler) { onTerminated(env, handler, exitCode) }

        // Forwards only when the handler is a BuildProcessHandler; every other process is silently
        // ignored for all four phases.
        private fun ifBuild(handler: ProcessHandler, block: () -> Unit) {
            if (handler is BuildProcessHandler) block()
        }
    })
}

/**
 * As with the execution helpers, each call creates its own filtered listener.
 */
fun Project.onBuildStarting(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToBuild(onStarting = handler)
}

fun Project.onBuildStarted(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToBuild(onStarted = handler)
}

fun Project.onBuildTerminating(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToBuild(onTerminating = handler)
}

fun Project.onBuildTerminated(handler: (ExecutionEnvironment, ProcessHandler, Int) -> Unit) {
    subscribeToBuild(onTerminated = handler)
}

/**
 * Filters execution events by executor id instead of handler type, so one process can match both
 * this filter and the build filter.
 */
fun Project.subscribeToDebug(
    onStarting: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onStarted: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onTerminating: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onTerminated: (ExecutionEnvironment, ProcessHandler, Int) -> Unit = { _, _, _ -> },
) {
    subscribeToExecution(object : ExecutionListener {
        override fun processStarting(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler
        ) = ifDebug(executorId) { onStarting(env, handler) }

        override fun processStarted(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler
        ) = ifDebug(executorId) { onStarted(env, handler) }

        override fun processTerminating(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler
        ) = ifDebug(executorId) { onTerminating(env, handler) }

        override fun processTerminated(
            executorId: String,
            env: ExecutionEnvironment,
            handler: ProcessHandler,
            exitCode: Int
        ) = ifDebug(executorId) { onTerminated(env, handler, exitCode) }

        // Exact, case-sensitive comparison with "Debug"; any other executor id is ignored.
        private fun ifDebug(executorId: String, block: () -> Unit) {
            if (executorId == "Debug") block()
        }
    })
}

/**
 * Each call registers its own debug-filtered listener.
 */
fun Project.onDebugStarting(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToDebug(onStarting = handler)
}

fun Project.onDebugStarted(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToDebug(onStarted = handler)
}

fun Project.onDebugTerminating(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToDebug(onTerminating = handler)
}

fun Project.onDebugTerminated(handler: (ExecutionEnvironment, ProcessHandler, Int) -> Unit) {
    subscribeToDebug(onTerminated = handler)
}

/**
 * Subscribes to the test-status topic and forwards each runner callback unchanged to listener; the
 * returned connection is not kept, so this subscription cannot be undone here.
 */
fun Project.subscribeToTestExecution(listener: TestExecutionListener) {
    val topic = SMTRunnerEventsListener.TEST_STATUS
    subscribe(topic, object : SMTRunnerEventsListener {
        override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) =
            listener.onTestingStarted(testsRoot)

        override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) =
            listener.onTestingFinished(testsRoot)

        override fun onTestsCountInSuite(count: Int) =
            listener.onTestsCountInSuite(count)

        override fun onTestStarted(test: SMTestProxy) = listener.onTestStarted(test)
        override fun onTestFinished(test: SMTestProxy) = listener.onTestFinished(test)
        override fun onTestFailed(test: SMTestProxy) = listener.onTestFailed(test)
        override fun onTestIgnored(test: SMTestProxy) = listener.onTestIgnored(test)

        override fun onSuiteFinished(suite: SMTestProxy) =
            listener.onSuiteFinished(suite)

        override fun onSuiteStarted(suite: SMTestProxy) =
            listener.onSuiteStarted(suite)

        // categoryName and the two tree callbacks below pass nullable values straight through, so
        // listener must accept null.
        override fun onCustomProgressTestsCategory(categoryName: String?, testCount: Int) =
            listener.onCustomProgressTestsCategory(categoryName, testCount)

        override fun onCustomProgressTestStarted() =
            listener.onCustomProgressTestStarted()

        override fun onCustomProgressTestFailed() =
            listener.onCustomProgressTestFailed()

        override fun onCustomProgressTestFinished() =
            listener.onCustomProgressTestFinished()

        override fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?) =
            listener.onSuiteTreeNodeAdded(testProxy)

        override fun onSuiteTreeStarted(suite: SMTestProxy?) =
            listener.onSuiteTreeStarted(suite)
    })
}

/**
 * Always returns a project, never null: the focused context's project first, then the first open
 * project, then defaultProject.
 */
fun ProjectManager.getBestProject(): Project {
    val dataContext = try {
        // Waits up to 1000 milliseconds for the focus data context, blocking the calling thread
        // meanwhile.
        DataManager.getInstance().dataContextFromFocusAsync.blockingGet(1000)
    } catch (e: TimeoutException) {
        // Only a timeout is turned into null; any other exception from the lookup propagates to
        // the caller.
        null
    }
    // A null context and a context without a project both fall through to openProjects, and an
    // empty list falls through to defaultProject.
    return dataContext?.getData(CommonDataKeys.PROJECT) ?: openProjects.firstOrNull() ?: defaultProject
}
