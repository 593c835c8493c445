/*
 * Shows a popup for picking files to add as chat references. It first lists open files, then lists
 * search results as the query changes. Files already referenced in the chat session are left out
 * of each list. Picked files are passed to ChatReferenceAdditionListener. The popup wraps the
 * component built here, with its search input as the focus target.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint
import java.awt.Dimension
import java.awt.Point
import javax.swing.JComponent

@Suppress("UnstableApiUsage")
internal class ReferencesPopupController(
    private val project: Project,
    private val chatSessionController: ChatSessionController,
    private val configuration: Configuration = Configuration()
) {
    private val searchService = FileSearchService(project)

    /**
     * Recomputed from the chat session on every read, so each list built by show, setSearchQuery
     * or addAllOpenFiles leaves out the files referenced at that moment.
     */
    private val currentReferenceUris: Set<String>
        get() = chatSessionController.currentReferences.map { it.uri }.toSet()

    val component = ReferencesPopupComponent(
        parent = this,
        showInputField = configuration.showSearchInput,
        onSelection = ::addFile
    )

    private val minPopupSize = Dimension(435, 300)

    /**
     * Declared after component because Kotlin runs property initializers in order, and the builder
     * needs component.searchInput.
     */
    val popup: JBPopup = JBPopupFactory
        .getInstance()
        .createComponentPopupBuilder(component, component.searchInput)
        .setFocusable(true)
        .setRequestFocus(true)
        .setResizable(true)
        .setMovable(true)
        .setMinSize(minPopupSize)
        .createPopup()


    fun show(relativeTo: JComponent) {
        val topOffset = relativeTo.border?.getBorderInsets(relativeTo)?.top ?: 0
        val leftOffset = relativeTo.border?.getBorderInsets(relativeTo)?.left ?: 0

        component.setSearchResults(
            searchService.getOpenFiles(
                limit = FILE_LIMIT,
                filterOutUris = currentReferenceUris
            )
        )
        // The y offset puts the popup's top edge minPopupSize.height above the anchor, moved down
        // by the border's top inset: with a 4 px inset, y is -296.
        popup.show(RelativePoint(relativeTo, Point(leftOffset, -minPopupSize.height + topOffset)))
    }

    fun setSearchQuery(query: String) {
        searchService.search(
            query = query,
            limit = FILE_LIMIT,
            filterOutUris = currentReferenceUris
        ) { files ->
            component.setSearchResults(files)
        }
    }

    /**
     * Notifies the listener for each file, then cancels the popup; an empty list notifies nothing
     * and leaves the popup open.
     */
    internal fun addFile(files: List<VirtualFile>) {
        files.forEach { file ->
            ChatReferenceAdditionListener.onReferenceAddition(project, file)

            popup.cancel()
        }
    }

    /**
     * Adds at most FILE_LIMIT unreferenced open files, through the same path as a user selection.
     */
    fun addAllOpenFiles() {
        val openFiles = searchService.getOpenFiles(
            limit = FILE_LIMIT,
            filterOutUris = currentReferenceUris
        )

        addFile(openFiles.map { it.file })
    }

    data class Configuration(
        val showSearchInput: Boolean = true
    )

    companion object {
        private const val FILE_LIMIT = 15
    }
}
