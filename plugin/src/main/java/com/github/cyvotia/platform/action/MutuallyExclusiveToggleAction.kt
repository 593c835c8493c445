/*
 * A toggle action that keeps its own selected flag and passes state changes on to registered
 * listeners. The platform reads the state through isSelected(e) and changes it through
 * setSelected(e, state). When that call turns the action on, it runs the selected listeners and
 * then onSelected(). When it turns the action off, it runs the deselected listeners. The
 * event-free setSelected(state) only updates the flag, so the state can change without any
 * callback running.
 */
package com.github.cyvotia.platform.action

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.Icon

abstract class MutuallyExclusiveToggleAction(
    text: String?,
    description: String?,
    icon: Icon?,
    val log: Logger = GitHubLogger(MutuallyExclusiveToggleAction::class.java),
) : ToggleAction(text, description, icon) {

    abstract fun onSelected()

    private val selectedListeners: MutableList<AnActionEvent.() -> Unit> = mutableListOf()
    private val deselectedListeners: MutableList<MutuallyExclusiveToggleAction.() -> Unit> = mutableListOf()

    private var selected = false
    override fun isSelected(e: AnActionEvent): Boolean = isSelected()
    fun isSelected(): Boolean = selected

    /**
     * Sets the state without an event: no listener runs and onSelected() is not called.
     */
    fun setSelected(state: Boolean) {
        selected = state
    }

    override fun setSelected(e: AnActionEvent, state: Boolean) {
        selected = state
        
        // Selected listeners run before onSelected(), each with the event as receiver. Deselected
        // listeners get this action as receiver instead.
        if (state) {
            notifySelectedListeners(e)
            onSelected()
        } else {
            notifyDeselectedListeners()
        }
    }
  
    fun addSelectedListener(listener: AnActionEvent.() -> Unit) {
        selectedListeners.add(listener)
    }

    private fun notifySelectedListeners(e: AnActionEvent) {
        selectedListeners.forEach { it.invoke(e) }
    }

    fun addDeselectedListener(listener: MutuallyExclusiveToggleAction.() -> Unit) {
        deselectedListeners.add(listener)
    }

    private fun notifyDeselectedListeners() {
        deselectedListeners.forEach { it.invoke(this) }
    }
  

}
