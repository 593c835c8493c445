// Stand-in for the IntelliJ Platform's PersistentStateComponentWithModificationTracker: a plain host implementation, not the real platform.
package com.intellij.openapi.components

interface PersistentStateComponentWithModificationTracker<T : Any> : PersistentStateComponent<T> {
    fun getStateModificationCount(): Long
}
