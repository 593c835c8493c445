/*
 * Clipboard payload of copied code text plus its start and end lines. It is identified by a
 * DataFlavor tied to the paste post-processor class.
 */
package com.github.cyvotia.agent.message.codeblock

import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import java.awt.datatransfer.DataFlavor

class CopilotCodeBlockCopiedCode(val text: String, val startLine: Int, val endLine: Int) : TextBlockTransferableData {
    override fun getFlavor() = DATA_FLAVOR

    companion object {
        val DATA_FLAVOR = DataFlavor(CopilotCodeBlockCopyPastePostProcessor::class.java, "class: ${CopilotCodeBlockCopyPastePostProcessor::class.simpleName}")
    }
}
