// Stand-in for the IntelliJ Platform's ProcessOutputTypes: a plain host implementation, not the real platform.
package com.intellij.execution.process

object ProcessOutputTypes {
    @JvmField
    val STDOUT: ProcessOutputType = ProcessOutputType("stdout")

    @JvmField
    val STDERR: ProcessOutputType = ProcessOutputType("stderr")

    /** Text the host itself adds (e.g. the command line, the exit code). */
    @JvmField
    val SYSTEM: ProcessOutputType = ProcessOutputType("system")
}
