// Stand-in for the IntelliJ Platform's TextBlockTransferableData: a plain host interface, not the real platform.
package com.intellij.codeInsight.editorActions

import java.awt.datatransfer.DataFlavor

/** Extra data carried with copied editor text, identified by its flavor. */
interface TextBlockTransferableData {
    fun getFlavor(): DataFlavor?
}
