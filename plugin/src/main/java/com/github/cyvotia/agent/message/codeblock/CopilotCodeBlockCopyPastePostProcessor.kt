/*
 * Recovers a code-block payload from clipboard content during an editor paste.
 * extractTransferableData checks for the shared DATA_FLAVOR and returns that payload in a
 * one-element list. If the flavor is absent or reading fails, it returns an empty list.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import java.awt.datatransfer.Transferable

class CopilotCodeBlockCopyPastePostProcessor : CopyPastePostProcessor<CopilotCodeBlockCopiedCode>() {
    private val log = GitHubLogger(this::class.java)

    @Suppress("OverrideOnly")
    override fun collectTransferableData(
        file: PsiFile,
        editor: Editor,
        startOffsets: IntArray,
        endOffsets: IntArray,
    ): List<CopilotCodeBlockCopiedCode> = TODO("Not yet implemented")

    override fun extractTransferableData(content: Transferable): MutableList<CopilotCodeBlockCopiedCode> {
        try {
            if (content.isDataFlavorSupported(CopilotCodeBlockCopiedCode.DATA_FLAVOR)) {
                val transferData = content.getTransferData(CopilotCodeBlockCopiedCode.DATA_FLAVOR)
                // If the data is not a CopilotCodeBlockCopiedCode, the cast throws and the catch
                // below handles it.
                return mutableListOf(transferData as CopilotCodeBlockCopiedCode)
            }
        } catch (e: Throwable) {
            // ControlFlowException is rethrown because the platform relies on it propagating. Any
            // other error is logged, and the paste gets an empty list.
            if (e is ControlFlowException) {
                throw e
            }
            log.error(e)
        }
        return mutableListOf()
    }
}
