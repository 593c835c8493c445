// Stand-in for the IntelliJ Platform's Logger: a plain host implementation, not the real platform.
package com.intellij.openapi.diagnostic

import com.intellij.openapi.application.PathManager
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Writes to the IDE log file `<log>/idea.log` (PathManager.getLogPath()); warnings and errors also go to stderr.
 * Debug is on for categories listed in the system property `idea.log.debug.categories` (comma separated prefixes,
 * `#` prefix allowed) or for all when `idea.log.debug=true`; trace likewise with `idea.log.trace.categories`.
 */
abstract class Logger {
    abstract val isDebugEnabled: Boolean
    open val isTraceEnabled: Boolean get() = false

    abstract fun debug(message: String?)
    abstract fun debug(t: Throwable?)
    abstract fun debug(message: String?, t: Throwable?)

    open fun trace(message: String?) { if (isTraceEnabled) debug(message) }
    open fun trace(t: Throwable?) { if (isTraceEnabled) debug(t) }

    open fun info(message: String?) = info(message, null)
    abstract fun info(message: String?, t: Throwable?)
    fun info(t: Throwable) = info(t.message, t)

    open fun warn(message: String?) = warn(message, null)
    fun warn(t: Throwable) = warn(t.message, t)
    abstract fun warn(message: String?, t: Throwable?)

    open fun error(message: String?) = error(message, null as Throwable?)
    fun error(t: Throwable) = error(t.message, t)
    fun error(message: String?, vararg details: String?) = error(message + details.joinToString("\n", prefix = if (details.isEmpty()) "" else "\n"), null as Throwable?)
    abstract fun error(message: String?, t: Throwable?)
    /**
     * The attachments are dropped here; the platform's loggers pass them on with the error.
     */
    fun error(message: String?, t: Throwable?, vararg attachments: Attachment) = error(message, t)

    fun assertTrue(value: Boolean, message: Any? = null): Boolean {
        if (!value) error("Assertion failed" + (message?.let { ": $it" } ?: ""))
        return value
    }

    open fun setLevel(level: LogLevel) {}

    interface Factory {
        fun getLoggerInstance(category: String): Logger
    }

    companion object {
        @Volatile private var factory: Factory? = null

        @JvmStatic
        fun setFactory(f: Factory?) { factory = f }

        @JvmStatic
        fun getInstance(category: String): Logger = factory?.getLoggerInstance(category) ?: FileLogger(category)

        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = getInstance("#" + cls.name)

        @JvmStatic
        fun logFile(): File = File(PathManager.getLogPath(), "idea.log")
    }

    /** The host's logger: appends lines to idea.log. */
    class FileLogger(private val category: String) : Logger() {
        private var level: LogLevel? = null
        private val shortName = category.removePrefix("#").substringAfterLast('.')

        private fun enabledBy(property: String): Boolean {
            val cats = System.getProperty(property) ?: return false
            val name = category.removePrefix("#")
            return cats.split(',').map { it.trim().removePrefix("#") }.any { it.isNotEmpty() && (it == "*" || name.startsWith(it)) }
        }

        override val isDebugEnabled: Boolean
            get() = level?.let { it <= LogLevel.DEBUG }
                ?: (System.getProperty("idea.log.debug") == "true" || enabledBy("idea.log.debug.categories") || isTraceEnabled)

        override val isTraceEnabled: Boolean
            get() = level?.let { it <= LogLevel.TRACE } ?: enabledBy("idea.log.trace.categories")

        override fun setLevel(level: LogLevel) { this.level = level }

        override fun debug(message: String?) { if (isDebugEnabled) write("DEBUG", message, null) }
        override fun debug(t: Throwable?) { if (isDebugEnabled) write("DEBUG", t?.message, t) }
        override fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
        override fun trace(message: String?) { if (isTraceEnabled) write("TRACE", message, null) }
        override fun trace(t: Throwable?) { if (isTraceEnabled) write("TRACE", t?.message, t) }
        override fun info(message: String?, t: Throwable?) = write("INFO", message, t)
        override fun warn(message: String?, t: Throwable?) = write("WARN", message, t)
        /**
         * Errors are only written to the log file and stderr; unlike the platform's test logger,
         * an error never throws in unit-test mode.
         */
        override fun error(message: String?, t: Throwable?) = write("ERROR", message, t)

        private fun write(kind: String, message: String?, t: Throwable?) {
            val sb = StringBuilder()
            sb.append(LocalDateTime.now().format(Fmt.FORMAT)).append(" [").append(Thread.currentThread().name).append("] ")
                .append(kind.padEnd(5)).append(" - ").append(shortName).append(" - ").append(message ?: "")
            if (t != null) {
                val sw = StringWriter()
                t.printStackTrace(PrintWriter(sw))
                sb.append('\n').append(sw.toString().trimEnd())
            }
            val line = sb.toString()
            Sink.append(line)
            if (kind == "WARN" || kind == "ERROR") System.err.println(line)
        }
    }

    private object Fmt {
        val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS")
    }

    private object Sink {
        private var writer: FileWriter? = null
        private var path: File? = null

        @Synchronized
        fun append(line: String) {
            try {
                val file = logFile()
                if (writer == null || path != file) {
                    writer?.close()
                    file.parentFile?.mkdirs()
                    writer = FileWriter(file, true)
                    path = file
                }
                writer!!.write(line)
                writer!!.write("\n")
                writer!!.flush()
            } catch (_: Exception) {
                System.err.println(line)
            }
        }
    }
}
