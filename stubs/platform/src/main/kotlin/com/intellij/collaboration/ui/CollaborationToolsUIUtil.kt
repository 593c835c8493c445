// Stand-in for the IntelliJ Platform (not part of the product): only what the plugin calls.
package com.intellij.collaboration.ui

import javax.swing.JButton

object CollaborationToolsUIUtil {
    /** Marks the button as the default (accented) button of its panel. */
    fun defaultButton(button: JButton) {
        button.putClientProperty("JButton.buttonType", "default")
    }
}
