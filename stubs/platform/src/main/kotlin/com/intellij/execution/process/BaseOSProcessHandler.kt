// Stand-in for the IntelliJ Platform's BaseOSProcessHandler: a plain host implementation, not the real platform.
package com.intellij.execution.process

import com.intellij.util.io.BaseOutputReader
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

/**
 * Handles an OS process: on [startNotify] reads stdout and stderr on their own threads and passes
 * the text on as it comes, then reports the exit code once the process ended and both streams are read.
 */
open class BaseOSProcessHandler(
    protected val myProcess: Process,
    private val commandLine: String?,
    private val charset: Charset?,
) : ProcessHandler() {

    fun getProcess(): Process = myProcess
    fun getCommandLine(): String? = commandLine
    fun getCharset(): Charset? = charset

    protected open fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options()

    override fun startNotify() {
        if (isStartNotified()) return
        super.startNotify()
        val options = readerOptions()
        val cs = charset ?: StandardCharsets.UTF_8
        val name = commandLine?.take(60) ?: "process"
        val stdout = object : BaseOutputReader(myProcess.inputStream, cs, options) {
            override fun onTextAvailable(text: String) = notifyTextAvailable(text, ProcessOutputTypes.STDOUT)
        }
        val stderr = object : BaseOutputReader(myProcess.errorStream, cs, options) {
            override fun onTextAvailable(text: String) = notifyTextAvailable(text, ProcessOutputTypes.STDERR)
        }
        stdout.start("stdout of $name")
        stderr.start("stderr of $name")
        val waiter = Thread({
            val code = try {
                myProcess.waitFor()
            } catch (e: InterruptedException) {
                -1
            }
            // let the readers hand over what the process wrote last
            stdout.waitFor(5, TimeUnit.SECONDS)
            stderr.waitFor(5, TimeUnit.SECONDS)
            onOSProcessTerminated(code)
        }, "wait for $name")
        waiter.isDaemon = true
        waiter.start()
    }

    protected open fun onOSProcessTerminated(exitCode: Int) {
        notifyProcessTerminated(exitCode)
    }

    override fun destroyProcessImpl() {
        try {
            myProcess.outputStream.close()
        } catch (_: Exception) {
        }
        myProcess.destroy()
    }

    override fun detachProcessImpl() {
        Thread { notifyProcessDetached() }.start()
    }

    override fun detachIsDefault(): Boolean = false

    override fun getProcessInput(): OutputStream? = myProcess.outputStream
}
