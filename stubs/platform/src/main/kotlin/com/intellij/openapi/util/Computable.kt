// Stand-in for the IntelliJ Platform's Computable: a plain host implementation, not the real platform.
package com.intellij.openapi.util

import java.util.function.Supplier

fun interface Computable<T> : Supplier<T> {
    fun compute(): T
    override fun get(): T = compute()
}
