// Stand-in for the IntelliJ Platform's SimplePersistentStateComponent: a plain host implementation, not the real platform.
package com.intellij.openapi.components

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) :
    PersistentStateComponentWithModificationTracker<T> {
    @Volatile
    private var myState: T = initialState

    @get:JvmName("getStateObject")
    @set:JvmName("setStateObject")
    var state: T
        get() = myState
        protected set(value) { myState = value }

    final override fun getState(): T = myState

    override fun loadState(state: T) {
        myState = state
    }

    override fun getStateModificationCount(): Long = myState.modificationCount
}
