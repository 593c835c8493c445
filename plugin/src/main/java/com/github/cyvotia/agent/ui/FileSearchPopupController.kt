/*
 * Abstract controller for a file-picking popup that fills a FileSearchPopupComponent with open
 * files or query results from FileSearchService and passes chosen files to the subclass through
 * onFilesAddition. Every lookup also receives the URIs of the caller's current file list. After
 * files are added, the result list is rebuilt so it matches the updated list. While shown, the
 * popup sits above the anchor component and follows it when the anchor moves or resizes.
 */
package com.github.cyvotia.agent.ui

import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.chat.references.FileSearchService
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint
import java.awt.Dimension
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent

abstract class FileSearchPopupController(
    private val project: Project,
    private val getCurrentFileList: () -> List<VirtualFile>,
    private val configuration: Configuration = Configuration()
) {
    companion object {
        protected const val FILE_LIMIT = 15
    }

    protected val searchService = FileSearchService(project)

    val component = FileSearchPopupComponent(this, configuration.showSearchInput, ::addFile)

    private val minPopupSize = Dimension(435, 300)
    val popup: JBPopup = JBPopupFactory.getInstance()
        .createComponentPopupBuilder(component, component.searchInput)
        .setFocusable(true)
        .setRequestFocus(true)
        .setResizable(true)
        .setMovable(true)
        .setMinSize(minPopupSize)
        .createPopup()

    internal var popupShowPoint: RelativePoint = RelativePoint(Point(0, 0))

    /**
     * Rebuilt from the supplier on every call, so searches made after an addition see the newly
     * attached files.
     */
    protected fun getCurrentReferenceUris() = getCurrentFileList().map { it.getUri() }.toSet()

    fun show(relativeTo: JComponent) {
        // The listener is created per show call and removed in onClosed, so a closed popup stops
        // being repositioned and the anchor drops its reference.
        val componentListener = object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent?) {
                popupShowPoint = updatePopupLocation(relativeTo)
                popup.setLocation(popupShowPoint.screenPoint)
            }

            override fun componentResized(e: ComponentEvent?) {
                popupShowPoint = updatePopupLocation(relativeTo)
                popup.setLocation(popupShowPoint.screenPoint)
            }
        }
        relativeTo.addComponentListener(componentListener)

        popup.addListener(object : JBPopupListener {
            override fun onClosed(event: LightweightWindowEvent) {
                relativeTo.removeComponentListener(componentListener)
            }
        })

        // Results are filled before the popup is shown, so it opens with up to FILE_LIMIT open
        // files rather than an empty list.
        component.setSearchResults(searchService.getOpenFiles(FILE_LIMIT, getCurrentReferenceUris()))
        popupShowPoint = updatePopupLocation(relativeTo)
        popup.show(popupShowPoint)
    }

    /**
     * Offsets by the anchor's left and top border insets and moves up by the minimum popup height
     * so the popup sits above the anchor: with insets left 4 and top 2, the point is (4, -298)
     * relative to relativeTo.
     */
    internal fun updatePopupLocation(relativeTo: JComponent): RelativePoint {
        return RelativePoint(
            relativeTo, Point(
                relativeTo.border?.getBorderInsets(relativeTo)?.left ?: 0,
                -minPopupSize.height + (relativeTo.border?.getBorderInsets(relativeTo)?.top ?: 0)
            )
        )
    }

    fun setSearchQuery(query: String) {
        // Results arrive through the callback, on a pooled thread, and replace the component's list on the EDT.
        searchService.search(query, FILE_LIMIT, getCurrentReferenceUris()) { result ->
            runInEdt { component.setSearchResults(result) }
        }
    }

    protected abstract fun onFilesAddition(files: List<VirtualFile>)

    /**
     * Adds files to the Attached Files List
     *
     * @param files The files to be added
     */
    internal fun addFile(files: List<VirtualFile>) {
        onFilesAddition(files)

        // A non-empty query is run again, and an empty one falls back to open files, so the list
        // matches the reference set changed by onFilesAddition.
        if (component.searchInput.text.isNotEmpty()) {
            setSearchQuery(component.searchInput.text)
        } else {
            component.setSearchResults(searchService.getOpenFiles(FILE_LIMIT, getCurrentReferenceUris()))
        }
    }

    fun closePopup() = popup.cancel()

    fun addAllOpenFiles() {
        // Adds up to FILE_LIMIT open files in one step, then closes the popup.
        val openFiles = searchService.getOpenFiles(FILE_LIMIT, getCurrentReferenceUris())
        addFile(openFiles.map { it.file })
        closePopup()
    }

    data class Configuration(val showSearchInput: Boolean = true)
}
