/*
 * Shows a directory as a reference row, with its full path as the tooltip; clicking it does
 * nothing.
 */
package com.github.cyvotia.agent.message.references

import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import java.awt.event.MouseEvent

class DirectoryReferenceComponent(
    private val project: Project,
    private val directory: VirtualFile,
) : AbstractReferenceComponent(directory.getIcon(project), directory.name) {

    companion object {
        /**
         * Returns null when the URI resolves to nothing or to a plain file, so only existing
         * directories get a row.
         */
        fun from(project: Project, reference: DirectoryChatReference): DirectoryReferenceComponent? {
            val directory = reference.uri.toVirtualFileByUrlOrNull() ?: return null
            if (!directory.isDirectory) return null
            return DirectoryReferenceComponent(project, directory)
        }
    }

    init {
        initialize()
        toolTipText = directory.path
    }

    override fun mouseClicked(e: MouseEvent) = Unit
}
