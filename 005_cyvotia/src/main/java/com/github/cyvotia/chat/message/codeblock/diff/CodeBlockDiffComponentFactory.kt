package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.chat.message.codeblock.CodeDiff

object CodeBlockDiffComponentFactory {

    /**
     * Creates a [DiffPanelContainer] showing a preview of the given diff.
     * @param diff The code edit and the editor it applies to.
     * @return The panel containing the diff viewers.
     */

    fun createDiffComponent(
        diff: CodeDiff
    ): DiffPanelContainer {
        // Each call builds a new container with its own pair of diff viewers.
        return DiffPanelContainer(diff)
    }
}
