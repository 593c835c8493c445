/*
 * Builds the reference popup and drives it. It fills the popup with open files when shown, runs a
 * search on each query change, and on selection reports the file to ChatReferenceAdditionListener
 * and then closes the popup. The popup is resizable and movable, and its search field gets focus.
 * Files already in the chat session's references are passed to the search service as exclusions.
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

class ReferencesPopupController(
    private val project: Project,
    private val chatSessionController: ChatSessionController,
    private val configuration: Configuration = Configuration(),
) {
    private val searchService = FileSearchService(project)
    /**
     * The component must be created before popup, because the popup builder below uses both it and
     * its search field.
     */
    val component = ReferencesPopupComponent(this, configuration.showSearchInput) { addFile(it) }
    private val minPopupSize = Dimension(435, 300)

    val popup: JBPopup = JBPopupFactory.getInstance()
        .createComponentPopupBuilder(component, component.searchInput)
        .setFocusable(true)
        .setRequestFocus(true)
        .setResizable(true)
        .setMovable(true)
        .setMinSize(minPopupSize)
        .createPopup()

    /**
     * This is recomputed on each access, so exclusions include references added after the popup
     * was built.
     */
    private val uris: Set<String>
        get() = chatSessionController.currentReferences.map { it.uri }.toSet()

    fun show(relativeTo: JComponent) {
        val topOffset = relativeTo.border?.getBorderInsets(relativeTo)?.top ?: 0
        val leftOffset = relativeTo.border?.getBorderInsets(relativeTo)?.left ?: 0

        // initial
        component.setSearchResults(
            searchService.getOpenFiles(FILE_LIMIT, uris)
        )

        popup.show(
            RelativePoint(
                relativeTo,
                Point(leftOffset, -minPopupSize.height + topOffset),
            ),
        )
    }

    fun setSearchQuery(query: String) {
        // Results arrive through the callback, capped at FILE_LIMIT files, and replace the list's
        // contents.
        searchService.search(
            query,
            FILE_LIMIT,
            uris,
        ) {
            component.setSearchResults(it)
        }
    }

    private fun addFile(file: VirtualFile) {
        ChatReferenceAdditionListener.onReferenceAddition(project, file)
        // The popup closes after each addition, so one opening adds one file.
        popup.cancel()
    }

    data class Configuration(
        val showSearchInput: Boolean = true,
    )

    companion object {
        private const val FILE_LIMIT = 15
    }
}
