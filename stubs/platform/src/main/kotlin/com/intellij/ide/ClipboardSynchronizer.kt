// Stand-in for the IntelliJ Platform's ClipboardSynchronizer: a plain host implementation, not the real platform.
package com.intellij.ide

import java.awt.Toolkit
import java.awt.datatransfer.ClipboardOwner
import java.awt.datatransfer.Transferable

/** The system clipboard (or a private one in a headless host). */
class ClipboardSynchronizer private constructor() {
    private val clipboard by lazy {
        if (java.awt.GraphicsEnvironment.isHeadless()) java.awt.datatransfer.Clipboard("host") else Toolkit.getDefaultToolkit().systemClipboard
    }

    fun setContent(content: Transferable, owner: ClipboardOwner?) = clipboard.setContents(content, owner)

    fun getContents(): Transferable? = clipboard.getContents(this)

    fun getData(flavor: java.awt.datatransfer.DataFlavor): Any? = try { clipboard.getData(flavor) } catch (_: Exception) { null }

    companion object {
        private val instance = ClipboardSynchronizer()

        @JvmStatic
        fun getInstance(): ClipboardSynchronizer = instance
    }
}
