/*
 * Watches the directory holding the global instruction config file and the user's .claude
 * directory, and publishes a configuration-changed event on the application message bus when
 * instruction or prompt markdown files there change. startWatchingConfigFile registers a java.nio
 * WatchService and launches an IO coroutine. That coroutine blocks on take(), filters event file
 * names and stamps configChanges with the current time. A child coroutine debounces that flow and
 * calls handleConfigFileChange, which checks the sources on the main dispatcher. watchJob and
 * fileWatcher are the shared state that stopWatchingConfigFile clears, and restartWatcher chains
 * stop and start after an invalid key or error.
 */
package com.github.cyvotia.copilotInstructions.service

import com.github.cyvotia.lang.agent.CopilotInstructionsConfigurationListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import java.util.concurrent.CancellationException
import kotlin.io.path.exists
import kotlin.time.Duration.Companion.milliseconds

/**
 * Application-level light service; the injected scope owns the watcher coroutine and its debounce
 * child.
 */
@Service
class CopilotInstructionsFileListenerService(private val scope: CoroutineScope) : Disposable {
    internal val LOG = Logger.getInstance(CopilotInstructionsFileListenerService::class.java)

    /**
     * Non-null while a watcher is running, which makes a second startWatchingConfigFile call
     * return at once.
     */
    private var watchJob: Job? = null
    private var fileWatcher: WatchService? = null

    fun getCopilotInstructionsFile(): VirtualFile? =
        LocalFileSystem.getInstance().findFileByIoFile(copilotInstructionsConfigFile())

    fun getGitCommitInstructionsFile(): VirtualFile? =
        LocalFileSystem.getInstance().findFileByIoFile(gitCommitInstructionsConfigFile())

    private fun copilotInstructionsConfigFile(): File =
        CopilotInstructionsConfigurationService.getInstance().getConfigFile("global-copilot-instructions.md")

    private fun gitCommitInstructionsConfigFile(): File =
        CopilotInstructionsConfigurationService.getInstance().getConfigFile("global-git-commit-instructions.md")

    fun getGlobalClaudeMdInstructionsFile(): File =
        Path.of(System.getProperty("user.home")).resolve(".claude").resolve("CLAUDE.md").toFile()

    /**
     * Holds the time of the last matching file event; the initial 0 is replayed to the collector
     * and skipped, and equal timestamps within one millisecond conflate into a single emission.
     */
    internal val configChanges = MutableStateFlow(0L)
    internal val debounceDelay = 300L.milliseconds

    /**
     * Starts true so the first change check notifies even when no global source exists.
     */
    private var hadGlobalSources = true

    fun startWatchingConfigFile() {
        if (watchJob != null) {
            return
        }

        val configPath = copilotInstructionsConfigFile().toPath().parent
        val claudeConfigPath = getGlobalClaudeMdInstructionsFile().toPath().parent
        // setOfNotNull drops null parents and merges a shared directory; only directories that
        // exist when watching starts are registered.
        val pathsToWatch = setOfNotNull(configPath, claudeConfigPath).filter { it.exists() }
        try {
            // The service comes from the config directory's file system; any failure here or in
            // registration falls to the outer catch.
            val service = configPath.fileSystem.newWatchService()
            fileWatcher = service

            pathsToWatch.forEach { path ->
                if (path.fileSystem == configPath.fileSystem) {
                    // Events are per directory, so unrelated files in these directories also
                    // arrive and are filtered after take().
                    path.register(
                        service,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE
                    )
                } else {
                    LOG.warn("Skipping watch registration for path on different file system: $path")
                }
            }

            watchJob = scope.launch(Dispatchers.IO) {
                // The state flow replays its current value on collection; that first value is not a change.
                var isInitial = true

                launch {
                    configChanges
                        .debounce(debounceDelay)
                        .collect {
                            // Skips the replayed initial value so startup alone never triggers a
                            // reload.
                            if (!isInitial) {
                                handleConfigFileChange()
                            }
                            isInitial = false
                        }
                }

                while (isActive) {
                    try {
                        // Blocks an IO thread until events arrive; closing the service makes this
                        // throw ClosedWatchServiceException.
                        val key = service.take()
                        val changedPaths = key.pollEvents()
                            .mapNotNull { it.context() as? Path }
                            .filter { path ->
                                val filename = path.fileName.toString()
                                // For example, team.instructions.md and review.prompt.md pass,
                                // while notes.md is ignored.
                                filename == "global-copilot-instructions.md" ||
                                        filename == "global-git-commit-instructions.md" ||
                                        filename == "global-agents-instructions.md" ||
                                        filename == "CLAUDE.md" ||
                                        filename.endsWith(".instructions.md") ||
                                        filename.endsWith(".prompt.md")
                            }

                        // Every matching path sets the flow, but a burst of saves yields one
                        // handleConfigFileChange call once 300 ms pass without a new value.
                        changedPaths.forEach {
                            configChanges.value = System.currentTimeMillis()
                        }

                        // Without reset the key receives no further events; false means the
                        // watched directory is gone or inaccessible.
                        val valid = key.reset()
                        if (!valid) {
                            LOG.warn("Watch key is no longer valid, restarting watcher")
                            delay(1000L)
                            // Restarting cancels this coroutine's job and launches a new one, so
                            // the loop must break rather than continue.
                            restartWatcher()
                            break
                        }
                    } catch (e: Exception) {
                        // Rethrown so coroutine cancellation is not mistaken for a watcher error.
                        if (e is CancellationException) throw e

                        // A closed service or inactive coroutine means stopWatchingConfigFile ran,
                        // so no restart is attempted.
                        if (e is ClosedWatchServiceException || !isActive) {
                            LOG.info("File watcher stopped during disposal")
                            break
                        }
                        LOG.warn("Error in file watcher, attempting to restart", e)
                        delay(1000L)
                        restartWatcher()
                        break
                    }
                }
            }
            fileWatcher = service
        } catch (e: Exception) {
            // Stopping clears the partial service and job so a later start can try again.
            LOG.error("Failed to start file watcher", e)
            stopWatchingConfigFile()
        }
    }

    internal fun restartWatcher() {
        stopWatchingConfigFile()
        startWatchingConfigFile()
    }

    /**
     * Decides on the main dispatcher whether listeners need a change event; errors are logged, not
     * rethrown.
     */
    internal suspend fun handleConfigFileChange() {
        try {
            withContext(Dispatchers.Main) {
                try {
                    val copilotValid = CopilotInstructionsConfigurationService.getInstance().globalCopilotInstructionsFromFile.valid
                    val gitCommitValid = CopilotInstructionsConfigurationService.getInstance().globalGitCommitInstructionsFromFile.valid
                    val agentsValid = CopilotInstructionsConfigurationService.getInstance().globalAgentsMdInstructionsFromFile.valid
                    val claudeValid = CopilotInstructionsConfigurationService.getInstance().globalClaudeMdInstructionsFromFile.valid

                    val instructionFiles = CopilotInstructionsConfigurationService.getInstance().allGlobalInstructionFiles
                    val promptFiles = CopilotInstructionsConfigurationService.getInstance().allGlobalPromptFiles

                    // Listeners are notified if at least one global instruction or prompt
                    // source is present, or was present at the previous check, so removing the
                    // last one still produces an event.
                    val anyPresent = copilotValid || gitCommitValid || agentsValid || claudeValid ||
                        instructionFiles.isNotEmpty() ||
                        promptFiles.isNotEmpty()
                    // Example: sources existed, all are deleted, so anyPresent is false but notify
                    // is true; the next change with none present does not notify.
                    val notify = anyPresent || hadGlobalSources
                    hadGlobalSources = anyPresent
                    if (notify) {
                        ApplicationManager.getApplication().messageBus
                            .syncPublisher(CopilotInstructionsConfigurationListener.TOPIC)
                            .onInstructionsConfigurationChanged()
                    }
                } catch (e: Exception) {
                    LOG.error("Failed to handle configuration changes", e)
                }
            }
        } catch (e: Exception) {
            LOG.error("Failed to read config files", e)
        }
    }

    fun stopWatchingConfigFile() {
        try {
            // The service is closed before the job is cancelled so a blocked take() wakes up; both
            // fields are cleared even if either step throws.
            fileWatcher?.close()
            watchJob?.cancel()
        } catch (e: Throwable) {
            LOG.warn("Error while stopping file watcher", e)
        }
        watchJob = null
        fileWatcher = null
    }

    override fun dispose() {
        stopWatchingConfigFile()
    }

    companion object {
        /**
         * Returns the single application-wide instance registered with the platform.
         */
        fun getInstance(): CopilotInstructionsFileListenerService =
            ApplicationManager.getApplication().getService(CopilotInstructionsFileListenerService::class.java)
    }
}
