package com.github.cyvotia.platform.utils

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import javax.swing.text.JTextComponent

/**
 * Pasting text into a chat input as plain text: the clipboard's text replaces the selection without
 * the styles it was copied with.
 */
object TextPasteUtil {
    fun createTextPasteKeyListener(textComponent: JTextComponent): KeyListener =
        object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode != KeyEvent.VK_V || !(e.isControlDown || e.isMetaDown)) return
                val clipboard = Toolkit.getDefaultToolkit().systemClipboard
                if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) return
                if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) return
                val text = clipboard.getData(DataFlavor.stringFlavor) as? String ?: return
                e.consume()
                textComponent.replaceSelection(text)
            }
        }
}
