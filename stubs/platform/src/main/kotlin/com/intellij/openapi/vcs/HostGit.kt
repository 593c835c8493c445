// Stand-in helper of the plain IntelliJ Platform host (not the real platform): runs the `git` command line for the VCS stand-ins.
package com.intellij.openapi.vcs

import java.io.File
import java.util.concurrent.TimeUnit

object HostGit {
    class Result(val exitCode: Int, val stdout: String, val stderr: String) {
        val ok: Boolean get() = exitCode == 0
    }

    /**
     * Runs `git args...` in [dir] (at most 30 s); a missing git gives exit code -1. Reads such as `status` take no
     * optional lock on the index, so they never make another git command in the same work tree fail.
     */
    @JvmStatic
    fun run(dir: File, vararg args: String): Result = try {
        val p = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(false)
            .apply { environment()["GIT_OPTIONAL_LOCKS"] = "0" }.start()
        val out = p.inputStream.bufferedReader().readText()
        val err = p.errorStream.bufferedReader().readText()
        if (!p.waitFor(30, TimeUnit.SECONDS)) { p.destroyForcibly(); Result(-1, out, "timeout") } else Result(p.exitValue(), out, err)
    } catch (e: Exception) {
        Result(-1, "", e.toString())
    }

    /** The top folder of the git work tree holding [dir], or null. */
    @JvmStatic
    fun topLevel(dir: File): File? = run(dir, "rev-parse", "--show-toplevel").takeIf { it.ok }?.stdout?.trim()?.takeIf { it.isNotEmpty() }?.let { File(it) }
}
