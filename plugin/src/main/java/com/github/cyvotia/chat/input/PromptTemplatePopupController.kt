/*
 * Drives a popup of prompt templates shown above the parent component while the typed text is a
 * single word starting with the trigger character. Templates for the given scopes are loaded once
 * at construction through PromptTemplateService. updateState rebuilds the list and popup only when
 * the filtered results change. highlightPrevious, highlightNext and select act on the list built
 * most recently.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateList
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateScope
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateService
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateService.Companion.PROMPT_TEMPLATE_TRIGGER
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.ui.popup.showAbove
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.Dimension
import javax.swing.JComponent

class PromptTemplatePopupController(
    private val parentComponent: JComponent,
    registerActions: Boolean = false,
    private val promptTemplateScopes: List<PromptTemplateScope> = emptyList(),
    private val onPromptSelected: (ConversationPromptTemplate) -> Unit
) {

    private val promptTemplateService = PromptTemplateService(
        registerActions = registerActions
    )

    private var popup: JBPopup? = null

    /**
     * Runs during construction and can block until the service's fetch returns or fails.
     */
    private val promptTemplates: List<ConversationPromptTemplate> = promptTemplateService.getPromptTemplates(scopes = promptTemplateScopes)
    /**
     * Once the text after the trigger exactly matches one of these ids, updateState closes the
     * popup instead of suggesting.
     */
    private val promptTemplateIds: List<String> = promptTemplates.map(ConversationPromptTemplate::id)

    private var previousResults: List<ConversationPromptTemplate> = emptyList()
    private var list = newList(promptTemplates.toComponent())

    private val splitRegex = "\\s+".toRegex()

    fun updateState(text: String) {

        // Splits on whitespace: "/fi" gives one part, but "/fix " gives two, so typing a space
        // after the command closes the popup.
        val hasOnlyOneWord = text.split(splitRegex).size == 1

        if (text.isNotEmpty() && text.first() == PROMPT_TEMPLATE_TRIGGER && hasOnlyOneWord && !promptTemplateIds.contains(text.substring(1))) {
            runOnEdt {
                val query = text.substring(1)
                val results = promptTemplateService.getPromptTemplates(query, promptTemplateScopes)
                // When the results are equal, the current list and its selection are kept.
                if (results != previousResults) {
                    list = newList(results.toComponent())
                    // The old popup is cancelled before a new one is built, so at most one is
                    // open. With no results, no popup is reopened.
                    popup?.let { if (it.isVisible) it.cancel() }
                    if (results.isNotEmpty()) {
                        popup = JBPopupFactory.getInstance().createComponentPopupBuilder(list, null)
                            .setRequestFocus(false)
                            .setMinSize(Dimension(parentComponent.width, 0))
                            .createPopup()
                            .also { it?.showAbove(parentComponent) }
                        // Preselects the first item so select has a value before any arrow key is
                        // pressed.
                        list.selectedIndex = 0
                    }
                    previousResults = if (results.isEmpty()) emptyList() else results
                }
            }
        } else {
            // Resetting this makes the next matching text rebuild the popup, even if its results
            // equal the last ones.
            previousResults = emptyList()
            popup?.cancel()
        }
    }

    fun close() {
        popup?.cancel()
    }

    fun isPopupEnabled(): Boolean {
        return popup?.let { it.isVisible && !it.isDisposed } == true
    }

    fun highlightPrevious() {
        // Wraps around: from index 0, or from -1 when nothing is selected, it moves to the last
        // item.
        if (list.selectedIndex > 0) {
            list.selectedIndex = list.selectedIndex - 1
        } else {
            list.selectedIndex = list.itemsCount - 1
        }
    }

    fun highlightNext() {
        // Wraps from the last item back to index 0.
        if (list.selectedIndex < list.itemsCount - 1) {
            list.selectedIndex += 1
        } else {
            list.selectedIndex = 0
        }
    }

    /**
     * Passes the selected item component to the caller instead of onPromptSelected, then closes
     * the popup. With nothing selected, it only closes the popup.
     */
    internal fun select(onSelect: (PromptTemplateListItemComponent) -> Unit) {
        list.selectedValue?.let {
            onSelect(it)
        }
        popup?.cancel()
    }

    /**
     * The callback reads popup when it runs, so it closes whichever popup is current, not the one
     * open when the list was built.
     */
    private fun newList(data: List<PromptTemplateListItemComponent>) = PromptTemplateList(data) {
        onPromptSelected(it.conversationPromptTemplate)
        popup?.cancel()
    }

}
