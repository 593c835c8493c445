// Stand-in for the IntelliJ Platform's ListPopupImpl: a plain host implementation, not the real platform.
package com.intellij.ui.popup

import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.UIManager

/**
 * A popup listing a step's values: Enter or a click chooses the selected value; a chosen value
 * with a sub-step opens that step beside it, otherwise the popup closes and the step's final
 * runnable runs.
 */
class ListPopupImpl private constructor(
    private val step: ListPopupStep<Any?>,
    val list: JList<Any?>,
    options: PopupOptions,
    private val parent: ListPopupImpl?,
) : AbstractPopup(wrap(list), list, options), ListPopup {

    @Suppress("UNCHECKED_CAST")
    constructor(step: ListPopupStep<*>) : this(step as ListPopupStep<Any?>, JList<Any?>(step.values.toTypedArray()), optionsFor(step), null)

    @Suppress("UNCHECKED_CAST")
    private constructor(step: ListPopupStep<*>, parent: ListPopupImpl) :
        this(step as ListPopupStep<Any?>, JList<Any?>(step.values.toTypedArray()), optionsFor(step), parent)

    override val listStep: ListPopupStep<*> get() = step

    init {
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.cellRenderer = Renderer()
        list.visibleRowCount = minOf(step.values.size, 15).coerceAtLeast(1)
        val def = step.defaultOptionIndex
        val first = if (def in step.values.indices && step.isSelectable(step.values[def])) def
        else step.values.indexOfFirst { step.isSelectable(it) }
        if (first >= 0) list.selectedIndex = first
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                val i = list.locationToIndex(e.point)
                if (i >= 0 && list.getCellBounds(i, i)?.contains(e.point) == true) {
                    list.selectedIndex = i
                    handleSelect(true)
                }
            }
        })
        // Only Enter, Right and a click are bound. Unlike the platform list popup, this one has no
        // speed search even when the step asks for it, no digit keys for numbered items, no Left
        // key back to the parent popup, and no selection that follows the mouse.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "popup.choose")
        list.actionMap.put("popup.choose", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) { handleSelect(true) }
        })
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "popup.substep")
        list.actionMap.put("popup.substep", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                val v = list.selectedValue ?: return
                if (step.hasSubstep(v)) handleSelect(true)
            }
        })
        list.addListSelectionListener {
            val v = list.selectedValue
            if (v != null && !step.isSelectable(v)) list.clearSelection()
        }
    }

    override fun handleSelect(handleFinalChoices: Boolean) {
        val value = list.selectedValue ?: return
        if (!step.isSelectable(value)) return
        val next = step.onChosen(value, handleFinalChoices)
        if (next != null && step.hasSubstep(value) && next is ListPopupStep<*>) {
            val child = ListPopupImpl(next, this)
            val i = list.selectedIndex
            val cell = list.getCellBounds(i, i)
            child.show(RelativePoint(list, Point(list.width, cell?.y ?: 0)))
            return
        }
        if (next == PopupStep.FINAL_CHOICE || next != null) {
            val root = generateSequence(this) { it.parent }.last()
            var p: ListPopupImpl? = this
            while (p != null) { p.closeOk(null); p = p.parent }
            (step.finalRunnable ?: root.step.finalRunnable)?.run()
        }
    }

    override fun onCancelled() { step.canceled() }

    private inner class Renderer : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
            val label = super.getListCellRendererComponent(list, step.getTextFor(value), index, isSelected, false) as JLabel
            label.icon = step.getIconFor(value)
            label.isEnabled = step.isSelectable(value)
            label.border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
            if (step.hasSubstep(value)) label.text = label.text + "  \u25B8"
            val sep = step.getSeparatorAbove(value) ?: return label
            val panel = JPanel(BorderLayout())
            panel.isOpaque = false
            val top = JPanel(BorderLayout())
            top.isOpaque = false
            if (index > 0) top.add(JSeparator(), BorderLayout.NORTH)
            if (!sep.text.isNullOrEmpty()) {
                val t = JLabel(sep.text, sep.icon, JLabel.LEADING)
                t.foreground = UIManager.getColor("Label.disabledForeground") ?: t.foreground
                t.border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
                top.add(t, BorderLayout.CENTER)
            }
            panel.add(top, BorderLayout.NORTH)
            panel.add(label, BorderLayout.CENTER)
            return panel
        }
    }

    companion object {
        private fun optionsFor(step: ListPopupStep<*>) = PopupOptions().apply {
            title = step.title
            requestFocus = true
            cancelKeyEnabled = true
            cancelOnClickOutside = true
        }

        private fun wrap(list: JList<*>): JComponent {
            val sp = JScrollPane(list)
            sp.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            sp.border = BorderFactory.createEmptyBorder()
            return sp
        }
    }
}
