/*
 * Hands every non-directory file beneath the project directory to a callback, recursing depth
 * first through children; nothing is visited when the project has no directory.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.github.cyvotia.platform.utils.getDir
import com.github.cyvotia.platform.utils.getProject

/**
 * A [ProjectFileSystem] implementation that walks the files under the project directory.
 */
internal class FileSystem : ProjectFileSystem {
    override fun walkProjectFiles(block: (ProjectFile) -> Unit) {
        getProject().getDir()?.let { File(it).walk(block) }
    }

    private fun ProjectFile.walk(block: (ProjectFile) -> Unit) {
        // Directories only recurse and are never passed to block themselves.
        if (isDirectory) children.forEach { it.walk(block) } else block(this)
    }
}
