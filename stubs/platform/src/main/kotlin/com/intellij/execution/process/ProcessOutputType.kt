// Stand-in for the IntelliJ Platform's ProcessOutputType: a plain host implementation, not the real platform.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

/** A kind of process output (stdout, stderr, system text). */
open class ProcessOutputType(name: String) : Key<Any>(name) {
    companion object {
        @JvmStatic
        fun isStdout(key: Key<*>): Boolean = key === ProcessOutputTypes.STDOUT

        @JvmStatic
        fun isStderr(key: Key<*>): Boolean = key === ProcessOutputTypes.STDERR
    }
}
