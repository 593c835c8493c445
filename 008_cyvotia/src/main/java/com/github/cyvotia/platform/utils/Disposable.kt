/*
 * Disposes the receiver through Disposer, the platform's disposal tree.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

fun Disposable.safelyDispose() {
    Disposer.dispose(this)
}
