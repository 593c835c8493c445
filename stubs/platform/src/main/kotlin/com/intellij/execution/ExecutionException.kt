// Stand-in for the IntelliJ Platform's ExecutionException: a plain host implementation, not the real platform.
package com.intellij.execution

open class ExecutionException : Exception {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
