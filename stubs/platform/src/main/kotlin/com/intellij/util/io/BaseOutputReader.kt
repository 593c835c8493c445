// Stand-in for the IntelliJ Platform's BaseOutputReader: a plain host implementation, not the real platform.
package com.intellij.util.io

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * Reads text from a stream on its own thread and hands it to [onTextAvailable] in order: chunk by
 * chunk as it arrives, or line by line (with the line separator) when [Options.splitToLines].
 */
abstract class BaseOutputReader(
    private val input: InputStream,
    private val charset: Charset,
    private val options: Options = Options(),
) : BaseDataReader(options.policy()) {

    open class Options {
        open fun policy(): BaseDataReader.SleepingPolicy = BaseDataReader.SleepingPolicy.BLOCKING
        open fun splitToLines(): Boolean = true
        open fun sendIncompleteLines(): Boolean = true
        open fun withSeparators(): Boolean = true

        companion object {
            @JvmField
            val BLOCKING: Options = Options()

            @JvmField
            val NON_BLOCKING: Options = object : Options() {
                override fun policy() = BaseDataReader.SleepingPolicy.NON_BLOCKING
            }
        }
    }

    private var thread: Thread? = null

    protected abstract fun onTextAvailable(text: String)

    fun start(name: String) {
        val t = Thread({ readAll() }, name)
        t.isDaemon = true
        thread = t
        t.start()
    }

    /** Waits until the stream ended (or the time is up); true if it ended. */
    fun waitFor(timeout: Long, unit: TimeUnit): Boolean {
        val t = thread ?: return true
        t.join(unit.toMillis(timeout))
        return !t.isAlive
    }

    private fun readAll() {
        val reader = InputStreamReader(input, charset)
        val buffer = CharArray(8192)
        val pendingLine = StringBuilder()
        try {
            while (true) {
                val n = reader.read(buffer)
                if (n < 0) break
                if (n == 0) {
                    val sleep = sleepingPolicy.getTimeToSleep(false)
                    if (sleep > 0) Thread.sleep(sleep.toLong())
                    continue
                }
                if (!options.splitToLines()) {
                    onTextAvailable(String(buffer, 0, n))
                    continue
                }
                pendingLine.append(buffer, 0, n)
                var newline = pendingLine.indexOf("\n")
                while (newline >= 0) {
                    val line = pendingLine.substring(0, newline + 1)
                    pendingLine.delete(0, newline + 1)
                    onTextAvailable(if (options.withSeparators()) line else line.trimEnd('\n', '\r'))
                    newline = pendingLine.indexOf("\n")
                }
                if (options.sendIncompleteLines() && pendingLine.isNotEmpty() && !reader.ready()) {
                    onTextAvailable(pendingLine.toString())
                    pendingLine.setLength(0)
                }
            }
        } catch (_: java.io.IOException) {
            // stream closed: the process is gone
        } catch (_: InterruptedException) {
        }
        if (pendingLine.isNotEmpty()) onTextAvailable(pendingLine.toString())
    }
}
