// Stand-in for the IntelliJ Platform's Consumer: a plain host implementation, not the real platform.
package com.intellij.util

fun interface Consumer<T> {
    fun consume(t: T)
}
