// Stand-in for the IntelliJ Platform's CheckedDisposable: a plain host implementation, not the real platform.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

interface CheckedDisposable : Disposable {
    val isDisposed: Boolean
}
