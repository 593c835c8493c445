// Stand-in for the IntelliJ Platform's Kotlin UI DSL CollapsibleRow: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

import com.intellij.icons.AllIcons
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** A titled group whose content a click on the title shows or hides. */
class CollapsibleRow internal constructor(parent: Panel, title: String, private val content: Panel, indent: Int) : Row(parent, null) {
    private val titleLabel = JLabel(title, AllIcons.General.ChevronRight, JLabel.LEFT)
    private val listeners = ArrayList<(Boolean) -> Unit>()
    private val body = JPanel(BorderLayout()).apply { isOpaque = false; border = javax.swing.BorderFactory.createEmptyBorder(4, indent, 0, 0) }

    var expanded: Boolean = false
        set(value) {
            field = value
            body.isVisible = value
            titleLabel.icon = if (value) AllIcons.General.ChevronDown else AllIcons.General.ChevronRight
            container.revalidate(); container.repaint()
            listeners.forEach { it(value) }
        }

    init {
        titleLabel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        titleLabel.font = titleLabel.font.deriveFont(java.awt.Font.BOLD)
        titleLabel.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { expanded = !expanded } })
        body.isVisible = false
        val box = JPanel(BorderLayout()).apply { isOpaque = false; add(titleLabel, BorderLayout.NORTH); add(body, BorderLayout.CENTER) }
        cell(box as JComponent).align(AlignX.FILL)
    }

    fun addExpandedListener(action: (Boolean) -> Unit) { listeners += action }
    fun setTitle(title: String) { titleLabel.text = title }

    override fun build(): JComponent {
        body.removeAll()
        body.add(content.container, BorderLayout.CENTER)
        return super.build()
    }
}
