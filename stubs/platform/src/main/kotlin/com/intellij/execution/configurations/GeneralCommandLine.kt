// Stand-in for the IntelliJ Platform's GeneralCommandLine: a plain host implementation, not the real platform.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

/** A program, its parameters, environment, working folder and charset; [createProcess] starts it. */
open class GeneralCommandLine() {
    enum class ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

    private var exePath: String? = null
    private val parameters = ArrayList<String>()
    private val environment = LinkedHashMap<String, String>()
    private var workDirectory: File? = null
    private var charset: Charset = StandardCharsets.UTF_8
    private var parentEnvironmentType = ParentEnvironmentType.CONSOLE
    private var redirectErrorStream = false

    constructor(vararg command: String) : this(command.toList())

    constructor(command: List<String>) : this() {
        if (command.isNotEmpty()) {
            exePath = command[0]
            parameters.addAll(command.drop(1))
        }
    }

    fun getExePath(): String = exePath ?: ""
    fun setExePath(path: String) { exePath = path }
    fun withExePath(path: String): GeneralCommandLine = apply { exePath = path }

    fun getParameters(): List<String> = parameters.toList()
    fun addParameter(parameter: String) { parameters.add(parameter) }
    fun addParameters(vararg parameters: String) { this.parameters.addAll(parameters) }
    fun addParameters(parameters: List<String>) { this.parameters.addAll(parameters) }
    fun withParameters(vararg parameters: String): GeneralCommandLine = apply { this.parameters.addAll(parameters) }
    fun withParameters(parameters: List<String>): GeneralCommandLine = apply { this.parameters.addAll(parameters) }

    /** The variables added to (or, with ParentEnvironmentType.NONE, used instead of) the parent environment. */
    fun getEnvironment(): MutableMap<String, String> = environment
    fun withEnvironment(variables: Map<String, String>?): GeneralCommandLine = apply { variables?.let { environment.putAll(it) } }
    fun withEnvironment(name: String, value: String): GeneralCommandLine = apply { environment[name] = value }

    fun getParentEnvironmentType(): ParentEnvironmentType = parentEnvironmentType
    fun withParentEnvironmentType(type: ParentEnvironmentType): GeneralCommandLine = apply { parentEnvironmentType = type }

    fun getWorkDirectory(): File? = workDirectory
    fun setWorkDirectory(path: String?) { workDirectory = path?.let(::File) }
    fun setWorkDirectory(dir: File?) { workDirectory = dir }
    fun withWorkDirectory(path: String?): GeneralCommandLine = apply { setWorkDirectory(path) }
    fun withWorkDirectory(dir: File?): GeneralCommandLine = apply { workDirectory = dir }

    fun getCharset(): Charset = charset
    fun setCharset(charset: Charset) { this.charset = charset }
    fun withCharset(charset: Charset): GeneralCommandLine = apply { this.charset = charset }

    fun isRedirectErrorStream(): Boolean = redirectErrorStream
    fun withRedirectErrorStream(redirect: Boolean): GeneralCommandLine = apply { redirectErrorStream = redirect }

    fun getCommandLineList(): List<String> = listOf(getExePath()) + parameters

    /** The command as one line, parameters with blanks quoted. */
    fun getCommandLineString(): String =
        getCommandLineList().joinToString(" ") { if (it.isEmpty() || it.any(Char::isWhitespace)) "\"" + it.replace("\"", "\\\"") + "\"" else it }

    @Throws(ExecutionException::class)
    open fun createProcess(): Process {
        if (exePath.isNullOrBlank()) throw ExecutionException("No program to run")
        workDirectory?.let { if (!it.isDirectory) throw ExecutionException("Working directory does not exist: $it") }
        val builder = ProcessBuilder(getCommandLineList())
        val env = builder.environment()
        // Only NONE changes the environment here: SYSTEM and CONSOLE both start from this JVM's
        // own environment, whereas the platform's CONSOLE may take the variables loaded from the
        // user's login shell.
        if (parentEnvironmentType == ParentEnvironmentType.NONE) env.clear()
        env.putAll(environment)
        workDirectory?.let(builder::directory)
        builder.redirectErrorStream(redirectErrorStream)
        return try {
            builder.start()
        } catch (e: IOException) {
            throw ExecutionException("Cannot run program \"${getExePath()}\": ${e.message}", e)
        }
    }

    override fun toString(): String = getCommandLineString()
}
