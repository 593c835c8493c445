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
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.project.stateStore
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScope
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import java.nio.file.Path
import java.util.concurrent.TimeoutException

/**
 * Get the project from IDEA.
 */
val project: Project get() = ProjectUtils.getBestProject()

/**
 * May be null when the project's store has no workspace id.
 */
val Project.id: String? get() = this.stateStore.projectWorkspaceId

/**
 * Null when no directory can be guessed for the project.
 */
val Project.dir: VirtualFile? get() = ProjectUtil.guessProjectDir(this)

val Project.ideaDir: Path? get() = this.stateStore.directoryStorePath

/**
 * Reads the selected editor inside runOnEdtAndWait and returns its result. This is null when no
 * text editor is selected.
 */
val Project.currentEditor: Editor? get() = runOnEdtAndWait {
    FileEditorManager.getInstance(this).selectedTextEditor
}

/**
 * Null when there is no selected editor or the editor has no file.
 */
val Project.currentFile: VirtualFile? get() = currentEditor?.file

val Project.currentFileUri: String? get() = currentFile?.uri

@JvmName("currentProject")
fun getProject(): Project = project

@JvmName("dirOf")
fun Project.getDir(): VirtualFile? = dir

@JvmName("dirOfProject")
fun getDir(project: Project): VirtualFile? = project.dir

@JvmName("idOf")
fun Project.getId(): String? = id

@JvmName("idOfProject")
fun getId(project: Project): String? = project.id

@JvmName("ideaDirOf")
fun Project.getIdeaDir(): Path? = ideaDir

@JvmName("indexOf")
fun Project.getIndex(): ProjectFileIndex = index

@JvmName("indexOfProject")
fun getIndex(project: Project): ProjectFileIndex = project.index

@JvmName("fileStatusManagerOf")
fun Project.getFileStatusManager(): FileStatusManager = fileStatusManager

@JvmName("fileStatusManagerOfProject")
fun getFileStatusManager(project: Project): FileStatusManager = project.fileStatusManager

@JvmName("currentEditorOf")
fun Project.getCurrentEditor(): Editor? = currentEditor

@JvmName("currentEditorOfProject")
fun getCurrentEditor(project: Project): Editor? = project.currentEditor

@JvmName("currentFileOf")
fun Project.getCurrentFile(): VirtualFile? = currentFile

@JvmName("currentFileOfProject")
fun getCurrentFile(project: Project): VirtualFile? = project.currentFile

/**
 * The files open in the project's editors.
 */
fun getOpenFiles(project: Project): List<VirtualFile> = FileEditorManager.getInstance(project).openFiles.toList()

/**
 * The open project whose content holds the file, if any.
 */
fun findProject(file: VirtualFile): Project? = ProjectManager.getInstance().openProjects.firstOrNull { project ->
    !project.isDisposed && runReadAction { ProjectFileIndex.getInstance(project).isInContent(file) }
}

/**
 * block runs once when the project is disposed.
 */
fun Project.onDisposed(block: () -> Unit) = Disposer.register(this) { block() }

@JvmName("onDisposedOf")
fun onDisposed(project: Project, block: () -> Unit) = project.onDisposed(block)

/**
 * action runs once the project is open and its startup work is done; at once when it already is.
 */
fun Project.runWhenInitialized(action: () -> Unit) = StartupManager.getInstance(this).runAfterOpened { action() }

@JvmName("runWhenInitializedOf")
fun runWhenInitialized(project: Project, action: () -> Unit) = project.runWhenInitialized(action)

/**
 * action runs when the project's indexes are ready (smart mode).
 */
fun runWhenIndexReady(project: Project, action: () -> Unit) = DumbService.getInstance(project).runWhenSmart { action() }

/**
 * Blocks until the project is initialized (its VCS mappings are read then), at most 10 seconds.
 */
fun Project.waitUntilGitInitialized() {
    val deadline = System.currentTimeMillis() + 10_000
    while (!isDisposed && System.currentTimeMillis() < deadline && !isInitialized) Thread.sleep(50)
}

val Project.runContentManager: RunContentManager get() = RunContentManager.getInstance(this)

val Project.index: ProjectFileIndex get() = ProjectFileIndex.getInstance(this)

val Project.fileStatusManager: FileStatusManager get() = FileStatusManager.getInstance(this)

val Project.projectScope: GlobalSearchScope get() = ProjectScope.getProjectScope(this)

val Project.librariesScope: GlobalSearchScope get() = ProjectScope.getLibrariesScope(this)

fun Project.newDataContext(): DataContext = SimpleDataContext.getProjectContext(this)

/**
 * The default context is built on each call, so every event made without an explicit context gets
 * a fresh project-only context. A null presentation is passed through to createFromDataContext.
 */
fun Project.newActionEvent(
    place: String = "unknown",
    presentation: Presentation? = null,
    context: DataContext = newDataContext()
): AnActionEvent = AnActionEvent.createFromDataContext(place, presentation, context)

/**
 * Use the IDE's builtin functionality to iterate over all content files, skipping directories.
 */
fun Project.iterateFiles(
    filter: (VirtualFile) -> Boolean = { true },
    iterator: (VirtualFile) -> Unit,
) {
    // The second lambda is the filter. Directories are accepted without calling the caller's filter
    // so the index descends into them, and neither the filter nor the iterator ever receives a directory.
    ProjectFileIndex.getInstance(this).iterateContent({ file ->
        if (!file.isDirectory) iterator(file)
        // Returning true tells iterateContent to continue, so every accepted file is visited.
        // Iteration never stops early.
        true
    }) { file -> if (file.isDirectory) true else filter(file) }
}

/**
 * connect() is given no parent disposable, so the connection stays live until the caller
 * disconnects it or the project's message bus is disposed. The returned connection is the only way
 * to unsubscribe.
 */
fun <T> Project.subscribe(topic: Topic<T>, handler: T): MessageBusConnection {

    val connection = messageBus.connect()
    connection.subscribe(topic, handler)

    return connection
}

fun Project.subscribeToExecution(executionListener: ExecutionListener) {
    // The connection is discarded here, so this listener cannot be removed and stays registered
    // for the lifetime of the project's message bus. Every call adds another listener.
    subscribe(ExecutionManager.EXECUTION_TOPIC, executionListener)
}

fun Project.subscribeToExecution(
    onStarting: (String, ExecutionEnvironment, ProcessHandler) -> Unit = { _, _, _ -> },
    onStarted: (String, ExecutionEnvironment, ProcessHandler) -> Unit = { _, _, _ -> },
    onTerminating: (String, ExecutionEnvironment, ProcessHandler) -> Unit = { _, _, _ -> },
    onTerminated: (String, ExecutionEnvironment, ProcessHandler, Int) -> Unit = { _, _, _, _ -> },
) {

    // Each call creates its own listener. Callbacks left at their no-op defaults ignore their
    // events, which is how the single-event helpers below subscribe to one phase only.
    subscribeToExecution(
        object : ExecutionListener {

            override fun processStarting(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                onStarting(executorId, env, handler)
            }

            override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                onStarted(executorId, env, handler)
            }

            override fun processTerminating(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                onTerminating(executorId, env, handler)
            }

            override fun processTerminated(
                executorId: String,
                env: ExecutionEnvironment,
                handler: ProcessHandler,
                exitCode: Int,
            ) {
                // exitCode is passed only to the terminated callback. The other phases carry no
                // exit code.
                onTerminated(executorId, env, handler, exitCode)
            }
        },
    )
}

/**
 * Simplifies subscribing to process starting events through [ExecutionManager.EXECUTION_TOPIC].
 *
 * Handler:
 * ```
 * (executorId: String, env: ExecutionEnvironment, processHandler: ProcessHandler) -> Unit
 * ```
 */
fun Project.onExecutionStarting(handler: (String, ExecutionEnvironment, ProcessHandler) -> Unit) =
    subscribeToExecution(onStarting = handler)

/**
 * Simplifies subscribing to process started events through [ExecutionManager.EXECUTION_TOPIC].
 *
 * Handler:
 * ```
 * (executorId: String, env: ExecutionEnvironment, processHandler: ProcessHandler) -> Unit
 * ```
 */
fun Project.onExecutionStarted(handler: (String, ExecutionEnvironment, ProcessHandler) -> Unit) =
    subscribeToExecution(onStarted = handler)

/**
 * Simplifies subscribing to process terminating events through [ExecutionManager.EXECUTION_TOPIC].
 *
 * Handler:
 * ```
 * (executorId: String, env: ExecutionEnvironment, processHandler: ProcessHandler) -> Unit
 * ```
 */
fun Project.onExecutionTerminating(handler: (String, ExecutionEnvironment, ProcessHandler) -> Unit) =
    subscribeToExecution(onTerminating = handler)

/**
 * Simplifies subscribing to process termination events through [ExecutionManager.EXECUTION_TOPIC].
 *
 * Handler:
 * ```
 * (executorId: String, env: ExecutionEnvironment, processHandler: ProcessHandler, exitCode: Int) -> Unit
 * ```
 */
fun Project.onExecutionTerminated(handler: (String, ExecutionEnvironment, ProcessHandler, Int) -> Unit) =
    subscribeToExecution(onTerminated = handler)

fun Project.subscribeToBuild(
    onStarting: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onStarted: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onTerminating: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onTerminated: (ExecutionEnvironment, ProcessHandler, Int) -> Unit = { _, _, _ -> },
) {

    // Registers a listener that drops executorId and reports only build processes. Like
    // subscribeToExecution, it cannot be unsubscribed.
    subscribeToExecution(
        object : ExecutionListener {

            override fun processStarting(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                handler.ifBuild {
                    onStarting(env, handler)
                }
            }

            override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                handler.ifBuild {
                    onStarted(env, handler)
                }
            }

            override fun processTerminating(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                handler.ifBuild {
                    onTerminating(env, handler)
                }
            }

            override fun processTerminated(
                executorId: String,
                env: ExecutionEnvironment,
                handler: ProcessHandler,
                exitCode: Int,
            ) {
                handler.ifBuild {
                    onTerminated(env, handler, exitCode)
                }
            }

            private fun ProcessHandler.ifBuild(
                block: () -> Unit,
            ) {
                // The filter is the handler's runtime type. Any handler that is not a
                // BuildProcessHandler is ignored silently, whatever the executor.
                if (this is BuildProcessHandler) block()
            }
        },
    )
}

/**
 * Simplifies subscribing to build starting events using [subscribeToExecution].
 * Only processes with a [BuildProcessHandler] are reported.
 * The topic [SMTRunnerEventsListener] is not used.
 *
 * The Handler:
 * ```
 * buildStarting: (ExecutionEnvironment, ProcessHandler) -> Unit
 * ```
 */
fun Project.onBuildStarting(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) =
    subscribeToBuild(onStarting = handler)

/**
 * Simplifies subscribing to build started events using [subscribeToExecution].
 * Only processes with a [BuildProcessHandler] are reported.
 * The topic [SMTRunnerEventsListener] is not used.
 *
 * The Handler:
 * ```
 * buildStarted: (ExecutionEnvironment, ProcessHandler) -> Unit
 * ```
 */
fun Project.onBuildStarted(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) =
    subscribeToBuild(onStarted = handler)

/**
 * Simplifies subscribing to build terminating events using [subscribeToExecution].
 * Only processes with a [BuildProcessHandler] are reported.
 * The topic [SMTRunnerEventsListener] is not used.
 *
 * The Handler:
 * ```
 * buildTerminating: (ExecutionEnvironment, ProcessHandler) -> Unit
 * ```
 */
fun Project.onBuildTerminating(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) =
    subscribeToBuild(onTerminating = handler)

/**
 * Simplifies subscribing to build termination events using [subscribeToExecution].
 * Only processes with a [BuildProcessHandler] are reported.
 * The topic [SMTRunnerEventsListener] is not used.
 *
 * The Handler:
 * ```
 * buildTerminated: (ExecutionEnvironment, ProcessHandler, exitCode: Int) -> Unit
 * ```
 */
fun Project.onBuildTerminated(handler: (ExecutionEnvironment, ProcessHandler, Int) -> Unit) =
    subscribeToBuild(onTerminated = handler)

fun Project.subscribeToDebug(
    onStarting: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onStarted: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onTerminating: (ExecutionEnvironment, ProcessHandler) -> Unit = { _, _ -> },
    onTerminated: (ExecutionEnvironment, ProcessHandler, Int) -> Unit = { _, _, _ -> },
) {

    // Filtering here is by executor id, not by handler type. A build started under the debug
    // executor would also be reported.
    subscribeToExecution(
        object : ExecutionListener {

            override fun processStarting(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                executorId.ifDebug { onStarting(env, handler) }
            }

            override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                executorId.ifDebug { onStarted(env, handler) }
            }

            override fun processTerminating(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                executorId.ifDebug { onTerminating(env, handler) }
            }

            override fun processTerminated(
                executorId: String,
                env: ExecutionEnvironment,
                handler: ProcessHandler,
                exitCode: Int,
            ) {
                executorId.ifDebug { onTerminated(env, handler, exitCode) }
            }

            private fun String.ifDebug(block: () -> Unit) {
                // This is an exact, case-sensitive comparison with "Debug". Every other executor
                // id is ignored.
                if (this == "Debug") block()
            }
        },
    )
}

/**
 * Simplifies subscribing to debug process starting events using [subscribeToExecution].
 * Only executions with the debug executor id are reported.
 * The topic [SMTRunnerEventsListener] is not used.
 *
 * The Handler:
 * ```
 * (ExecutionEnvironment, ProcessHandler) -> Unit
 * ```
 */
fun Project.onDebugStarting(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) =
    subscribeToDebug(onStarting = handler)

/**
 * Simplifies subscribing to debug process started events using [subscribeToExecution].
 * Only executions with the debug executor id are reported.
 * The topic [SMTRunnerEventsListener] is not used.
 *
 * The Handler:
 * ```
 * (ExecutionEnvironment, ProcessHandler) -> Unit
 * ```
 */
fun Project.onDebugStarted(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) =
    subscribeToDebug(onStarted = handler)

/**
 * Simplifies subscribing to debug process terminating events using [subscribeToExecution].
 * Only executions with the debug executor id are reported.
 * The topic [SMTRunnerEventsListener] is not used.
 *
 * The Handler:
 * ```
 * (ExecutionEnvironment, ProcessHandler) -> Unit
 * ```
 */
fun Project.onDebugTerminating(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) =
    subscribeToDebug(onTerminating = handler)

/**
 * Simplifies subscribing to debug process termination events using [subscribeToExecution].
 * Only executions with the debug executor id are reported.
 * The topic [SMTRunnerEventsListener] is not used.
 *
 * The Handler:
 * ```
 * (ExecutionEnvironment, ProcessHandler, exitCode: Int) -> Unit
 * ```
 */
fun Project.onDebugTerminated(handler: (ExecutionEnvironment, ProcessHandler, Int) -> Unit) =
    subscribeToDebug(onTerminated = handler)

/**
 * Simplifies subscribing to testing child events using [SMTRunnerEventsListener].
 * All test events use the topic [SMTRunnerEventsListener.TEST_STATUS].
 * The [ExecutionListener] is not used.
 */
fun Project.subscribeToTestExecution(listener: TestExecutionListener) {
    // The returned connection is discarded, so the test listener stays subscribed until the
    // message bus is disposed. Each callback is forwarded unchanged to the given listener.
    subscribe(
        SMTRunnerEventsListener.TEST_STATUS,
        object : SMTRunnerEventsListener {
            override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) = listener.onTestingStarted(testsRoot)
            override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) =
                listener.onTestingFinished(testsRoot)

            override fun onTestsCountInSuite(count: Int) = listener.onTestsCountInSuite(count)
            override fun onTestStarted(test: SMTestProxy) = listener.onTestStarted(test)
            override fun onTestFinished(test: SMTestProxy) = listener.onTestFinished(test)
            override fun onTestFailed(test: SMTestProxy) = listener.onTestFailed(test)
            override fun onTestIgnored(test: SMTestProxy) = listener.onTestIgnored(test)
            override fun onSuiteFinished(suite: SMTestProxy) = listener.onSuiteFinished(suite)
            override fun onSuiteStarted(suite: SMTestProxy) = listener.onSuiteStarted(suite)
            override fun onCustomProgressTestsCategory(categoryName: String?, testCount: Int) =
                listener.onCustomProgressTestsCategory(categoryName, testCount)

            override fun onCustomProgressTestStarted() = listener.onCustomProgressTestStarted()
            override fun onCustomProgressTestFailed() = listener.onCustomProgressTestFailed()
            override fun onCustomProgressTestFinished() = listener.onCustomProgressTestFinished()
            // The proxy may be null, and it is passed through as is.
            override fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?) = listener.onSuiteTreeNodeAdded(testProxy)
            override fun onSuiteTreeStarted(suite: SMTestProxy?) = listener.onSuiteTreeStarted(suite)
        }
    )
}

/**
 * Try and get the open project from the IDE's data manager,
 * falling back to the first open project or the default project.
 */
fun ProjectManager.getBestProject(
    dataManager: DataManager = DataManager.getInstance(),
): Project = try {
    // Waits at most 1,000 ms for the data context of the focused component. A timeout throws
    // TimeoutException and goes to the catch below; any other exception reaches the caller.
    val dataContext = dataManager.dataContextFromFocusAsync.blockingGet(1_000)
    // Fallback order: the project of the focused context, then the first open project, then the
    // default project. The result is therefore never null, even with no project open.
    dataContext?.getData(CommonDataKeys.PROJECT) ?: openProjects.firstOrNull() ?: defaultProject
} catch (e: TimeoutException) {
    // On timeout the focus context is skipped, but the same first-open-then-default fallback
    // applies.
    openProjects.firstOrNull() ?: defaultProject
}
