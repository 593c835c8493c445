package com.intellij.openapi
// Stand-in for the IntelliJ Platform type of the same name: a plain host, not the real platform.

fun interface Disposable {
    fun dispose()

    /** A disposable whose dispose does nothing by default. */
    interface Default : Disposable {
        override fun dispose() {}
    }

    /** Parent marker used by the stand-in for objects created with [com.intellij.openapi.util.Disposer.newDisposable]. */
    interface Parent : Disposable {
        fun beforeTreeDispose()
    }
}
