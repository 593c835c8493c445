// Stand-in for the IntelliJ Platform's ThrowableComputable: a plain host implementation, not the real platform.
package com.intellij.openapi.util

fun interface ThrowableComputable<T, E : Throwable> {
    @Throws(Throwable::class)
    fun compute(): T
}
