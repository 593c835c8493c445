// Stand-in for the IntelliJ Platform's ProcessCanceledException: a plain host implementation, not the real platform.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException
import java.util.concurrent.CancellationException

open class ProcessCanceledException : CancellationException, ControlFlowException {
    constructor() : super()
    constructor(cause: Throwable?) : super(cause?.toString()) { if (cause != null) initCause(cause) }
}
