/*
 * Marks a button as the default style under the Darcula look and feel by setting a client property
 * whenever the object is invoked.
 */
package com.github.cyvotia.chat.auth

import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.ui.ClientProperty
import javax.swing.JButton

internal object ChatInformationalPanelButtonStyle : (JButton) -> Unit {
    override fun invoke(button: JButton) {
        ClientProperty.put(button, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
    }
}
