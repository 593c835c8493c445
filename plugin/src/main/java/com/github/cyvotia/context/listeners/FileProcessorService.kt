/*
 * Takes files handed to the chat from elsewhere in the IDE, such as an editor tab dropped on the
 * chat input: each becomes a file reference of the project's agent session.
 */
package com.github.cyvotia.context.listeners

import com.github.cyvotia.agent.references.AgentReferenceAdditionListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileProcessorService {
    /**
     * Adds [file] to the chat as a reference; [source] names where it came from, for the log.
     */
    fun processFile(file: VirtualFile, source: String)

    /**
     * Brings the editor of [file] to the front.
     */
    fun activateFileInEditor(file: VirtualFile)
}

fun FileProcessorService(project: Project): FileProcessorService = object : FileProcessorService {
    private val log = Logger.getInstance(FileProcessorService::class.java)

    override fun processFile(file: VirtualFile, source: String) {
        log.info("File added to the chat from $source: ${file.path}")
        AgentReferenceAdditionListener.onReferenceAddition(project, file)
    }

    override fun activateFileInEditor(file: VirtualFile) {
        FileEditorManager.getInstance(project).openFile(file, true)
    }
}
