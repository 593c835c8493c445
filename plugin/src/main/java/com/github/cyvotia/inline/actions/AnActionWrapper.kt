/*
 * Forwards every call to one wrapped action, so a subclass reuses existing behavior under its own
 * identity; availability, execution and context flags all come from the delegate.
 */
package com.github.cyvotia.inline.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.ActionWithDelegate
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * An action wrapper that delegates all behavior to another action.
 */
abstract class AnActionWrapper(private val delegate: AnAction) : AnAction(), ActionWithDelegate<AnAction> {
    override fun actionPerformed(e: AnActionEvent) = delegate.actionPerformed(e)
    override fun getDelegate() = delegate
    /**
     * Enablement and presentation are decided by the delegate.
     */
    override fun update(e: AnActionEvent) = delegate.update(e)
    override fun isDumbAware() = delegate.isDumbAware
    /**
     * Mirrors the delegate's update thread, so its update runs where it expects.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = delegate.actionUpdateThread
    override fun isInInjectedContext() = delegate.isInInjectedContext
}
