// Stand-in for the IntelliJ Platform's KillableProcessHandler: a plain host implementation, not the real platform.
package com.intellij.execution.process

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/** An OS process that is asked to stop (stdin closed, then SIGTERM) and killed if it does not within a grace time. */
open class KillableProcessHandler : OSProcessHandler {
    private var shouldKillProcessSoftly = true

    @Throws(ExecutionException::class)
    constructor(commandLine: GeneralCommandLine) : super(commandLine)

    constructor(process: Process, commandLine: String?, charset: Charset?) : super(process, commandLine, charset)

    fun setShouldKillProcessSoftly(softly: Boolean) {
        shouldKillProcessSoftly = softly
    }

    fun canKillProcess(): Boolean = true

    fun killProcess() {
        myProcess.descendants().forEach { it.destroyForcibly() }
        myProcess.destroyForcibly()
    }

    override fun destroyProcessImpl() {
        if (!shouldKillProcessSoftly) {
            killProcess()
            return
        }
        super.destroyProcessImpl()
        val killer = Thread({
            try {
                if (!myProcess.waitFor(GRACE_SECONDS, TimeUnit.SECONDS)) killProcess()
            } catch (_: InterruptedException) {
                killProcess()
            }
        }, "kill ${getCommandLine()?.take(40)}")
        killer.isDaemon = true
        killer.start()
    }

    companion object {
        private const val GRACE_SECONDS = 3L
    }
}
