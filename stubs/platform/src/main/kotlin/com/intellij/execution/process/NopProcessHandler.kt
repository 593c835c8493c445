// Stand-in for the IntelliJ Platform's NopProcessHandler: a plain host implementation, not the real platform.
package com.intellij.execution.process

import java.io.OutputStream

/** The handler of a run without a process (e.g. imported test results): stopping it ends it at once. */
open class NopProcessHandler : ProcessHandler() {
    override fun destroyProcessImpl() = notifyProcessTerminated(0)
    override fun detachProcessImpl() = notifyProcessDetached()
    override fun detachIsDefault(): Boolean = false
    override fun getProcessInput(): OutputStream? = null
}
