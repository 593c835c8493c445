// Stand-in for the IntelliJ Platform's CopyPasteManager: a plain host implementation, not the real platform.
package com.intellij.openapi.ide

import com.intellij.ide.ClipboardSynchronizer
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

open class CopyPasteManager {
    /**
     * Writes straight to the system clipboard, and no list of earlier copies is kept, unlike the
     * platform's history of copied items.
     */
    fun setContents(content: Transferable) = ClipboardSynchronizer.getInstance().setContent(content, null)

    fun getContents(): Transferable? = ClipboardSynchronizer.getInstance().getContents()

    @Suppress("UNCHECKED_CAST")
    fun <T> getContents(flavor: DataFlavor): T? = ClipboardSynchronizer.getInstance().getData(flavor) as T?

    companion object {
        private val instance = CopyPasteManager()

        @JvmStatic
        fun getInstance(): CopyPasteManager = instance

        @JvmStatic
        fun copyTextToClipboard(text: String) = instance.setContents(java.awt.datatransfer.StringSelection(text))
    }
}
