/*
 * Picks the ReferenceComponent subclass to build, either from a file with flags or from a
 * ContextItem. The file overload tests its conditions in a fixed order (current file, directory,
 * tool, image, ranged reference, plain file), and the first match wins. The ContextItem overload
 * maps each item variant and sends File items back through the file overload. For a Tool item it
 * makes a synthetic read-only file that carries the tool data as user data, which
 * ToolReferenceComponent reads. A SelectionRange item resolves its URI and uses a placeholder file
 * if that fails.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.agent.input.ContextItem
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_DESCRIPTION_KEY
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_FILE_SUFFIX
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_NAME_KEY
import com.github.cyvotia.context.references.components.ToolReferenceComponent.Companion.MCP_TOOL_SERVER_KEY
import com.github.cyvotia.platform.utils.isImageFile
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile

object ReferenceComponentFactory {

    fun create(
        virtualFile: VirtualFile,
        project: Project,
        referenceType: ReferenceType,
        isCurrentFile: Boolean = false,
        isReadOnly: Boolean = false,
        log: Logger = GitHubLogger(ReferenceComponent::class.java),
        psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
        reference: FileChatReference? = null,
    ): ReferenceComponent {
        // Branch order is significant: a directory passed with isCurrentFile true becomes a
        // CurrentFileReferenceComponent, and an image with a range becomes an
        // ImageReferenceComponent, never a selection chip.
        return when {
            isCurrentFile -> CurrentFileReferenceComponent(
                virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider
            )

            virtualFile.isDirectory -> DirectoryReferenceComponent(
                virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider
            )

            isMcpTool(virtualFile) -> ToolReferenceComponent(
                virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider
            )

            isImageFile(virtualFile) -> ImageReferenceComponent(
                virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider
            )

            reference?.range != null -> {
                val range = reference.range
                SelectionReferenceComponent(
                    virtualFile,
                    project,
                    range.start.line + 1,
                    range.end.line + 1,
                    referenceType,
                    isReadOnly,
                    selectionReference = reference,
                )
            }

            else -> FileReferenceComponent(
                virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider
            )
        }
    }

    fun create(
        item: ContextItem,
        project: Project,
        referenceType: ReferenceType,
        isReadOnly: Boolean = false,
        log: Logger = GitHubLogger(ReferenceComponent::class.java),
        psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    ): ReferenceComponent {
        // The when has no else branch, so the compiler requires these branches to cover every
        // ContextItem subtype; a new subtype needs a branch here.
        return when (item) {
            is ContextItem.File -> create(
                item.virtualFile,
                project,
                referenceType,
                isReadOnly = isReadOnly,
                log = log,
                psiManagerProvider = psiManagerProvider,
            )

            is ContextItem.Folder -> DirectoryReferenceComponent(
                item.virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider
            )

            is ContextItem.Tool -> {
                // Tools have no backing file, so a synthetic one carries the tool data
                val syntheticFile = LightVirtualFile(
                    "${item.serverName}_${item.toolName}$MCP_TOOL_FILE_SUFFIX", ""
                ).apply {
                    // The file is marked read-only. The three keys are the same Key instances that
                    // ToolReferenceComponent reads, so its label and tooltip come from this data.
                    // For server "s" and tool "t", the file name is "s_t" plus the suffix.
                    isWritable = false
                    putUserData(MCP_TOOL_SERVER_KEY, item.serverName)
                    putUserData(MCP_TOOL_NAME_KEY, item.toolName)
                    putUserData(MCP_TOOL_DESCRIPTION_KEY, item.description)
                }
                ToolReferenceComponent(
                    syntheticFile, project, referenceType, isReadOnly, log, psiManagerProvider
                )
            }

            is ContextItem.Resource -> FileReferenceComponent(
                item.virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider
            )

            is ContextItem.SelectionRange -> {
                // The item's fileUri is resolved to a VirtualFile; a null result sends it to the
                // placeholder branch.
                val virtualFile = item.fileUri.toVirtualFileByUrlOrNull()
                if (virtualFile != null) {
                    // startLine and endLine are passed exactly as stored on the item, with no
                    // shift. The FileChatReference built from the item gives openFileOrRemove a
                    // precise range. log and psiManagerProvider fall back to the component's
                    // defaults.
                    SelectionReferenceComponent(
                        virtualFile = virtualFile,
                        project = project,
                        startLine = item.startLine,
                        endLine = item.endLine,
                        referenceType = referenceType,
                        isReadOnly = isReadOnly,
                        selectionReference = item.toFileChatReference(),
                    )
                } else {
                    // When the URI does not resolve, an empty LightVirtualFile named after
                    // displayName keeps a visible chip as a plain file reference.
                    FileReferenceComponent(
                        LightVirtualFile(item.displayName, ""),
                        project,
                        referenceType,
                        isReadOnly,
                        log,
                        psiManagerProvider,
                    )
                }
            }
        }
    }
}
