// Stand-in for the IntelliJ Platform's DockableContent: a plain host implementation, not the real platform.
package com.intellij.ui.docking

/** What is dragged to a [DockContainer]; an editor tab's key is its file. */
interface DockableContent<T> {
    val key: T

    fun close() {}
}
