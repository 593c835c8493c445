/*
 * Turns an edit message's new file content into a pending session edit. A URI that resolves to a
 * VirtualFile goes straight to the session controller. An unknown URI is first created as a file
 * through FileUtil, and is registered only once that asynchronous call completes. Both paths add
 * the file to the working set, mark it updated with the new text and open a diff on the EDT.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.session.SessionController
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.platform.utils.uriToIoFile
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.vfs.VirtualFile

class EditMessageDocumentManager(
    private val sessionController: SessionController,
    val log: Logger = GitHubLogger(EditMessageDocumentManager::class.java)
) {
    fun addDocumentEdit(fileUri: String, newContent: String) {
        val file = fileUri.toVirtualFileByUrlOrNull()
        if (file != null) {
            editExistingFile(file, newContent)
        } else {
            // A URI that cannot be turned into a local path is logged, and the edit is dropped
            // with nothing created.
            val filePath = try {
                uriToIoFile(fileUri).absolutePath
            } catch (e: Exception) {
                log.warn("Failed to convert URI to file path: $fileUri", e)
                return
            }
            createOrUpdateFile(filePath, newContent)
        }
    }

    private fun editExistingFile(virtualFile: VirtualFile, newContent: String) {
        // Content identical to the file's current text adds nothing to the working set and opens
        // no diff.
        if(!FileUtil.contentHasChanges(virtualFile, newContent)) {
            return
        }
        sessionController.addWorkingSetItem(virtualFile)
        sessionController.markWorkingSetItemUpdated(virtualFile, newContent)
        runInEdt {
            sessionController.showDiff(virtualFile, true)
        }
    }

    private fun createOrUpdateFile(filePath: String, content: String) {
        val project = sessionController.project
        // The file is written with empty text; the new content goes only to the session controller
        // as the working-set update.
        FileUtil.createOrUpdateFileWithTimeout(project, filePath, "")
            .thenAccept { result: Pair<VirtualFile?, String?> ->
                val (vFile, message) = result
                // A null file ends the callback after logging the message carried in the pair.
                if (vFile == null) {
                    log.warn("Failed to create or update file at path: $filePath with $message")
                    return@thenAccept
                }
                runInEdt {
                    sessionController.addWorkingSetItem(vFile)
                    sessionController.markWorkingSetItemUpdated(vFile, content)
                    sessionController.showDiff(vFile, true)
                }
            }
    }
}
