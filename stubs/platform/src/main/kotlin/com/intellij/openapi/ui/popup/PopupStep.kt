// Stand-in for the IntelliJ Platform's PopupStep: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

/** One level of a step popup: what happens when a value is chosen. */
interface PopupStep<T> {
    val title: String?
    /** Returns the next step to show, or [FINAL_CHOICE] to close the popup. */
    fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>?
    fun hasSubstep(selectedValue: T): Boolean
    fun canceled()
    fun isMnemonicsNavigationEnabled(): Boolean = false
    fun isSpeedSearchEnabled(): Boolean = false
    fun isAutoSelectionEnabled(): Boolean = false
    /** Run after the popup closed on a final choice. */
    val finalRunnable: Runnable? get() = null

    companion object {
        @JvmField val FINAL_CHOICE: PopupStep<*>? = null
    }
}
