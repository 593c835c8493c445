// Stand-in for the IntelliJ Platform's TitledSeparator: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator

/** A title followed by a horizontal line. */
open class TitledSeparator @JvmOverloads constructor(text: String? = "", labelFor: JComponent? = null) : JPanel(GridBagLayout()) {
    protected val myLabel = JLabel(text)
    protected val mySeparator = JSeparator()

    init {
        isOpaque = false
        myLabel.labelFor = labelFor
        add(myLabel, GridBagConstraints().apply { gridx = 0; anchor = GridBagConstraints.WEST; insets = Insets(0, 0, 0, 8) })
        add(mySeparator, GridBagConstraints().apply { gridx = 1; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL })
    }

    var text: String?
        get() = myLabel.text
        set(value) { myLabel.text = value }

    fun getLabel(): JLabel = myLabel
    fun getSeparator(): JSeparator = mySeparator

    override fun setEnabled(enabled: Boolean) { super.setEnabled(enabled); myLabel.isEnabled = enabled; mySeparator.isEnabled = enabled }
}
