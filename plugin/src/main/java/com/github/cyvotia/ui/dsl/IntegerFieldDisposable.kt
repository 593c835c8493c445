package com.github.cyvotia.ui.dsl

import com.intellij.openapi.Disposable

// No-op parent disposable for the integer field validator
internal class IntegerFieldDisposable : Disposable {
    /**
     * Nothing to release. It only serves as the validator's required parent.
     */
    override fun dispose() = Unit
}
