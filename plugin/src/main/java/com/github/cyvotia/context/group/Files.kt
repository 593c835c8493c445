/*
 * Supplies the Files group of the context popup. search asks FileSearchService for up to 50 files
 * matching the trimmed query, leaving out the URIs from getExcludedUris. Each file is wrapped as a
 * LookupItem whose data is the VirtualFile, and handleSelection turns that data back into a
 * ContextItem. Exclusion uses the input's current context URIs unless allowDuplicates is set, in
 * which case nothing is excluded.
 */
package com.github.cyvotia.context.group

import com.github.cyvotia.agent.input.ContextItem
import com.github.cyvotia.agent.input.CopilotAgentInputContextService
import com.github.cyvotia.context.LookupItem
import com.github.cyvotia.context.TemplateVariableDescriptor
import com.github.cyvotia.services.FileSearchService
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * Group of the project's files, found by name; a blank query lists the open files.
 */
class Files(
    private val project: Project,
    private val allowDuplicates: Boolean = false
) : Group {

    override val id = "files"
    override val displayName = "Files"
    override val icon: Icon = AllIcons.FileTypes.Any_type

    /** URIs of the files already in the context, which searches leave out. */
    @get:JvmName("excludedUriSet")
    val excludedUris: Set<String>
        get() = getExcludedUris()

    /**
     * The description is the path relative to the project base with its leading slash removed,
     * e.g. base /p and file /p/src/A.kt give src/A.kt; with no base path the full path is shown.
     */
    override suspend fun search(query: String): List<LookupItem> {
        val basePath = project.basePath
        return FileSearchService.getInstance(project)
            .searchFiles(query.trim(), MAX_RESULTS, excludedUris)
            .map { file ->
                LookupItem(
                    id = "file:${file.url}",
                    label = file.name,
                    description = basePath?.let { file.path.removePrefix(it).removePrefix("/") } ?: file.path,
                    icon = file.fileType.icon ?: AllIcons.FileTypes.Any_type,
                    data = file,
                )
            }
    }

    /** Only items that name a file are handled; others are left to the other groups. */
    override fun handleSelection(
        item: LookupItem,
        callback: (ContextItem) -> Unit,
        templateVariableHandler: ((String, String, List<TemplateVariableDescriptor>, String, (Map<String, String>) -> Unit) -> Unit)?
    ) {
        // An item whose data is not a VirtualFile is ignored; templateVariableHandler is not used.
        val file = item.data as? VirtualFile ?: return
        callback(ContextItem.from(file))
    }

    override fun getExcludedUris(): Set<String> {
        return if (allowDuplicates) {
            emptySet()
        } else {
            // Read fresh on each access, so a search sees the URIs as last set, e.g. by
            // ContextPopup.show just before the popup opens.
            project.service<CopilotAgentInputContextService>().contextItemUris.value
        }
    }

    companion object {
        private const val MAX_RESULTS = 50
    }
}
