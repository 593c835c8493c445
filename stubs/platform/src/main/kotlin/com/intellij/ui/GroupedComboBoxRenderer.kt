// Stand-in for the IntelliJ Platform's GroupedComboBoxRenderer: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Insets
import com.intellij.openapi.ui.popup.ListSeparator
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.UIManager

/**
 * A combo-box renderer for grouped items: each row is a [SimpleColoredComponent] (filled by
 * [customize]) under an optional separator from [separatorFor]; the closed box (index -1) shows
 * no separator.
 */
abstract class GroupedComboBoxRenderer<T> @JvmOverloads constructor(val component: JComponent? = null) : JPanel(BorderLayout()), ListCellRenderer<T> {
    private val coloredComponent = SimpleColoredComponent()
    private val separatorPanel = JPanel(BorderLayout())
    private val separatorLine = GroupHeaderSeparator(Insets(4, 0, 2, 0))
    private val separatorLabel = JLabel()

    /** The row's item part (the colored text component). */
    val itemComponent: JComponent
        @JvmName("itemComponentProperty") get() = coloredComponent

    fun getItemComponent(): JComponent = coloredComponent

    init {
        separatorPanel.isOpaque = false
        separatorPanel.add(separatorLine, BorderLayout.NORTH)
        separatorPanel.add(separatorLabel, BorderLayout.CENTER)
        separatorLabel.foreground = UIManager.getColor("Label.disabledForeground") ?: JBColor.GRAY
        add(separatorPanel, BorderLayout.NORTH)
        add(coloredComponent, BorderLayout.CENTER)
    }

    open fun getText(item: T): String = item?.toString() ?: ""
    open fun getSecondaryText(item: T): String? = null
    open fun getIcon(item: T): Icon? = null
    open fun separatorFor(value: T): ListSeparator? = null

    /** Fills the row's colored component for [value]. */
    open fun customize(item: SimpleColoredComponent, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean) {
        item.append(getText(value))
        getSecondaryText(value)?.let { item.append(" $it", SimpleTextAttributes.GRAYED_ATTRIBUTES) }
        item.icon = getIcon(value)
    }

    override fun getListCellRendererComponent(list: JList<out T>?, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
        coloredComponent.clear()
        coloredComponent.font = list?.font ?: coloredComponent.font
        val sep = if (index >= 0 && value != null) separatorFor(value) else null
        separatorPanel.isVisible = sep != null
        separatorLine.isVisible = sep != null && index > 0
        separatorLabel.text = sep?.text ?: ""
        separatorLabel.isVisible = !sep?.text.isNullOrEmpty()
        val bg = if (isSelected && index >= 0) list?.selectionBackground else list?.background
        val fg = if (isSelected && index >= 0) list?.selectionForeground else list?.foreground
        background = list?.background ?: background
        coloredComponent.isOpaque = true
        coloredComponent.background = bg ?: background
        coloredComponent.foreground = fg ?: foreground
        isOpaque = true
        if (value != null) customize(coloredComponent, value, index, isSelected, cellHasFocus)
        return this
    }
}
