// Stand-in for the IntelliJ Platform's ColorPanel: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JComponent
import javax.swing.JTextField

/**
 * A color chooser field: a swatch button opening a color dialog and a hex text field. Action
 * listeners are told when the user picks or types a color.
 */
open class ColorPanel : JComponent() {
    private val swatch = object : JButton() {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val c = color ?: return
            g.color = c
            g.fillRect(4, 4, width - 8, height - 8)
        }
    }
    private val hexField = JTextField(7)
    private var color: Color? = null
    private var editable = true
    private val actionListeners = ArrayList<ActionListener>()
    private var updating = false

    init {
        layout = BorderLayout(4, 0)
        swatch.preferredSize = Dimension(28, 22)
        swatch.isFocusable = false
        add(swatch, BorderLayout.WEST)
        add(hexField, BorderLayout.CENTER)
        swatch.addActionListener {
            if (!isEnabled || !editable) return@addActionListener
            // This stub opens Swing's JColorChooser dialog, whereas the platform panel opens its
            // own color picker through ColorChooserService.
            val picked = JColorChooser.showDialog(this, "Choose Color", color ?: Color.WHITE)
            if (picked != null) { selectedColor = picked; fire() }
        }
        hexField.addActionListener { fromText() }
        hexField.addFocusListener(object : java.awt.event.FocusAdapter() {
            override fun focusLost(e: java.awt.event.FocusEvent?) { fromText() }
        })
    }

    private fun fromText() {
        if (updating) return
        val t = hexField.text.trim().removePrefix("#")
        val c = t.toIntOrNull(16)?.takeIf { t.length == 6 }?.let { Color(it) }
        if (c != null && c != color) { selectedColor = c; fire() }
    }

    private fun fire() {
        val e = ActionEvent(this, ActionEvent.ACTION_PERFORMED, "colorChanged")
        for (l in ArrayList(actionListeners)) l.actionPerformed(e)
    }

    var selectedColor: Color?
        get() = color
        set(value) {
            color = value
            updating = true
            hexField.text = value?.let { String.format("%06X", it.rgb and 0xFFFFFF) } ?: ""
            updating = false
            swatch.repaint()
        }

    fun setEditable(editable: Boolean) {
        this.editable = editable
        hexField.isEditable = editable
    }
    fun isEditable(): Boolean = editable

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        swatch.isEnabled = enabled
        hexField.isEnabled = enabled
    }

    fun addActionListener(listener: ActionListener) { actionListeners += listener }
    fun removeActionListener(listener: ActionListener) { actionListeners -= listener }
}
