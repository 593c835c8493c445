// Stand-in for the IntelliJ Platform's JBOptionButton: a plain host implementation, not the real platform.
package com.intellij.ui.components

import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

/** A button running its main action; its options show in a popup menu on the arrow part (right 16 px) or on right click. */
open class JBOptionButton(action: Action?, options: Array<Action>?) : JButton(action) {
    private var optionList: Array<Action> = options ?: emptyArray()
    private var addSeparator = true

    var options: Array<Action>?
        get() = optionList
        set(value) { optionList = value ?: emptyArray(); repaint() }

    fun setAddSeparator(add: Boolean) { addSeparator = add }
    fun isSimpleButton(): Boolean = optionList.isEmpty()

    init {
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                if (optionList.isNotEmpty() && (e.isPopupTrigger || e.x > width - 16)) { e.consume(); showPopup() }
            }
        })
    }

    override fun fireActionPerformed(event: ActionEvent) {
        val p = mousePosition
        if (optionList.isNotEmpty() && p != null && p.x > width - 16) return
        super.fireActionPerformed(event)
    }

    fun showPopup() {
        val menu = JPopupMenu()
        if (addSeparator && action != null) { menu.add(JMenuItem(action)); menu.addSeparator() }
        for (o in optionList) menu.add(JMenuItem(o))
        menu.show(this, 0, height)
    }

    override fun paintComponent(g: java.awt.Graphics) {
        super.paintComponent(g)
        if (optionList.isNotEmpty()) {
            val x = width - 12; val y = height / 2 - 2
            g.color = foreground
            g.fillPolygon(intArrayOf(x, x + 7, x + 3), intArrayOf(y, y, y + 4), 3)
        }
    }
}
