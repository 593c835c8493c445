// Stand-in for the IntelliJ Platform's PersistentStateComponent: a plain host implementation, not the real platform.
package com.intellij.openapi.components

/** A service whose state is saved to the XML file named by its @State annotation. */
interface PersistentStateComponent<T : Any> {
    fun getState(): T?
    fun loadState(state: T)
    fun noStateLoaded() {}
    fun initializeComponent() {}
}
