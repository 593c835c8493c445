// Stand-in for the IntelliJ Platform's UiDataProvider: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

/** A Swing component that puts its data into the [DataSink] of a data context built from it. */
fun interface UiDataProvider {
    fun uiDataSnapshot(sink: DataSink)
}
