package com.github.cyvotia.ui.component

import javax.swing.Icon
import javax.swing.JLabel

/** Shows another icon in the label and repaints it. */
fun JLabel.updateIcon(icon: Icon) {
    this.icon = icon
    revalidate()
    repaint()
}
