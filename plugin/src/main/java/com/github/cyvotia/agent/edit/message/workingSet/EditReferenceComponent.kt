package com.github.cyvotia.agent.edit.message.workingSet

import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

/** A chip for one file of an edit request's working set: its icon and text; a click runs [onClick] with the chip. */
class EditReferenceComponent(icon: Icon, text: String, onClick: (EditReferenceComponent) -> Unit) :
    JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)) {

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(2, 0, 2, 6)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = text
        add(JLabel(text, icon, JLabel.LEFT))
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) = onClick(this@EditReferenceComponent)
        })
    }
}
