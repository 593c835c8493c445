/*
 * Builds a resizable popup for picking files to add as chat references, and fills it with file
 * results. The ReferencesPopupComponent inside it is given this controller and addFile as its
 * selection callback. Both show, which lists open files, and setSearchQuery, which runs a query,
 * cap results at FILE_LIMIT and pass the service the URIs the chat session already references.
 * Selected files go to ChatReferenceAdditionListener, and then the popup is closed.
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

/**
 * Controller for the references popup in the chat panel.
 */
class ReferencesPopupController(
    private val project: Project,
    private val chatSessionController: ChatSessionController,
    private val configuration: Configuration = Configuration()
) {
    data class Configuration(
        val showSearchInput: Boolean = true
    )

    companion object {
        private const val FILE_LIMIT: Int = 15
    }

    private val searchService = FileSearchService(project)

    val component = ReferencesPopupComponent(
        this,
        showInputField = configuration.showSearchInput,
        onSelection = ::addFile
    )

    private val minPopupSize = Dimension(435, 300)

    /**
     * The popup is built once, when the controller is created, and component.searchInput is its
     * preferred focus target. minPopupSize is also used by show to place the popup.
     */
    val popup: JBPopup =
        JBPopupFactory.getInstance()
            .createComponentPopupBuilder(component, component.searchInput)
            .setFocusable(true)
            .setRequestFocus(true)
            .setResizable(true)
            .setMovable(true)
            .setMinSize(minPopupSize)
            .createPopup()

    /**
     * Gives the search service the current references' URIs with each request, with duplicates
     * collapsed into one set entry.
     */
    private fun getCurrentReferenceUris(): Set<String> =
        chatSessionController.currentReferences
            .map { it.uri }
            .toSet()

    fun show(relativeTo: JComponent) {
        // Adjust for the border of the anchor component
        val topOffset = relativeTo.border?.getBorderInsets(relativeTo)?.top ?: 0
        // A y of minus the minimum height puts the popup's origin above the anchor. For example, a
        // top inset of 2 gives 2 - 300 = -298.
        val leftOffset = relativeTo.border?.getBorderInsets(relativeTo)?.left ?: 0

        // The list is filled before the popup appears, so it never opens empty of open-file
        // results.
        component.setSearchResults(searchService.getOpenFiles(FILE_LIMIT, getCurrentReferenceUris()))
        popup.show(RelativePoint(relativeTo, Point(leftOffset, -minPopupSize.height + topOffset)))
    }

    fun setSearchQuery(query: String) {
        searchService.search(
            query,
            limit = FILE_LIMIT,
            currentUris = getCurrentReferenceUris()
        ) {
            // Results arrive through the callback rather than as a return value, and each delivery
            // replaces the list's contents.
            component.setSearchResults(it)
        }
    }

    /**
     * An empty list runs no iterations, so the popup stays open.
     */
    private fun addFile(files: List<VirtualFile>) {
        files.forEach { file ->
            ChatReferenceAdditionListener.onReferenceAddition(project, file)
            popup.cancel()
        }
    }
}
