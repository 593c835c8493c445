/*
 * Adapts an IntelliJ project to the plugin's Project interface so MetadataService can read its
 * directory, its current editor file and its structural file events. As a data class, its equality
 * follows the wrapped project, so separate wrappers of one platform project land on the same map
 * keys.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.platform.utils.FileEventListener
import com.github.cyvotia.platform.utils.getCurrentEditor
import com.github.cyvotia.platform.utils.getDir
import com.github.cyvotia.platform.utils.getFile
import com.github.cyvotia.platform.utils.subscribeToFileEvents
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent

internal data class PlatformProjectWrapper(
    val project: com.intellij.openapi.project.Project,
) : com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project {
    /**
     * Read once at construction, so a later rename of the platform project is not reflected.
     */
    override val name: String = project.name

    override val baseDir: com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile?
        get() = project.getDir()?.toProjectFile()

    /**
     * Recomputed on each access from the current editor, and null when getCurrentEditor or getFile
     * returns null.
     */
    override val currentFile: com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile?
        get() = project.getCurrentEditor()?.getFile()?.toProjectFile()

    /**
     * Each call subscribes a new platform listener, and the event details are dropped so only the
     * fact of a change is passed on.
     */
    override fun addFileListener(listener: FileListener) {
        // Any create, delete, move or copy event counts as a structural change
        project.subscribeToFileEvents(object : FileEventListener() {
            override fun onMove(event: VFileMoveEvent) {
                listener.onCreateOrDelete()
            }

            override fun onCopy(event: VFileCopyEvent) {
                listener.onCreateOrDelete()
            }

            override fun onCreate(event: VFileCreateEvent) {
                listener.onCreateOrDelete()
            }

            override fun onDelete(event: VFileDeleteEvent) {
                listener.onCreateOrDelete()
            }
        })
    }

    private fun VirtualFile.toProjectFile(): com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile =
        ProjectFile(this, project)
}
