/*
 * Wraps an IntelliJ VirtualFile as a ProjectFile, copying its name, extension and directory flag
 * once at construction.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

internal class File(private val virtualFile: VirtualFile) : ProjectFile {
    override val name = virtualFile.name
    override val extension = virtualFile.extension
    override val isDirectory = virtualFile.isDirectory

    /**
     * Any Throwable raised while loading the text is swallowed, and an empty string is returned
     * instead.
     */
    override fun read() = try {
        VfsUtil.loadText(virtualFile)
    } catch (_: Throwable) {
        ""
    }

    override fun toString() = virtualFile.toString()
}
