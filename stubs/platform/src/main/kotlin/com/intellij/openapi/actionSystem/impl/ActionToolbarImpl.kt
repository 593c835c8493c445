// Stand-in for the IntelliJ Platform's action toolbar: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.ide.DataManager
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.SwingConstants
import javax.swing.Timer

/** A row (or column) of ActionButtons for a group's children, updated when shown and every half second. */
class ActionToolbarImpl(override val place: String, override val actionGroup: ActionGroup, private var horizontal: Boolean) : ActionToolbar {
    private var minButtonSize = ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
    private val panel: JPanel = object : JPanel() {
        override fun addNotify() {
            super.addNotify()
            updateActionsImmediately()
            timer.start()
        }
        override fun removeNotify() {
            timer.stop()
            super.removeNotify()
        }
    }
    private val timer: Timer = Timer(500) { if (panel.isShowing) refreshButtons() }
    private var shown: List<AnAction> = emptyList()

    override var targetComponent: JComponent? = null
    /**
     * The layout policy is stored but never read, so wrap and auto policies change nothing here,
     * unlike the platform toolbar, which lays its buttons out by it.
     */
    override var layoutPolicy: Int = ActionToolbar.NOWRAP_LAYOUT_POLICY
    override var isReservePlaceAutoPopupIcon: Boolean = false
    override val component: JComponent get() = panel
    override val actions: List<AnAction> get() = shown

    init {
        panel.isOpaque = false
        applyLayout()
    }

    private fun applyLayout() {
        panel.layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 1, 1) else BoxLayout(panel, BoxLayout.Y_AXIS)
    }

    override fun setMinimumButtonSize(size: Dimension) { minButtonSize = size }

    override fun setOrientation(orientation: Int) {
        horizontal = orientation == SwingConstants.HORIZONTAL
        applyLayout()
    }

    override fun updateActionsImmediately() {
        val ctx = DataManager.getInstance().getDataContext(targetComponent ?: panel)
        val e = AnActionEvent(null, ctx, place, actionGroup.templatePresentation.clone(), ActionManager.getInstance(), 0, isFromActionToolbar = true)
        val children = flatten(actionGroup, e)
        if (children != shown) {
            shown = children
            panel.removeAll()
            for (a in children) {
                if (a is Separator) panel.add(JSeparator(if (horizontal) SwingConstants.VERTICAL else SwingConstants.HORIZONTAL).apply {
                    preferredSize = if (horizontal) Dimension(3, minButtonSize.height) else Dimension(minButtonSize.width, 3)
                })
                else panel.add(ActionButton(a, a.templatePresentation.clone(), place, minButtonSize))
            }
            panel.revalidate()
        }
        refreshButtons()
        panel.repaint()
    }

    private fun refreshButtons() {
        for (c in panel.components) if (c is ActionButton) c.update()
    }

    /**
     * Non-popup groups are inlined without running their update(), so a group hidden by its update
     * is still expanded here, while the platform skips invisible groups.
     */
    private fun flatten(group: ActionGroup, e: AnActionEvent): List<AnAction> =
        group.getChildren(e).flatMap { if (it is ActionGroup && !it.isPopup) flatten(it, e) else listOf(it) }
}
