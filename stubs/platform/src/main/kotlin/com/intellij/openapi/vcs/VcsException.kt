// Stand-in for the IntelliJ Platform's VcsException: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs

open class VcsException : Exception {
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable) : super(cause)
}
