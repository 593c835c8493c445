// Stand-in for the IntelliJ Platform's OSProcessHandler: a plain host implementation, not the real platform.
package com.intellij.execution.process

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import java.nio.charset.Charset

open class OSProcessHandler : BaseOSProcessHandler {
    @Throws(ExecutionException::class)
    constructor(commandLine: GeneralCommandLine) :
        super(commandLine.createProcess(), commandLine.getCommandLineString(), commandLine.getCharset())

    constructor(process: Process, commandLine: String?, charset: Charset?) : super(process, commandLine, charset)
}
