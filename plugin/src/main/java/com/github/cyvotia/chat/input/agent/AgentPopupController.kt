/*
 * Drives a popup of remote agent suggestions above a text area. Every text change is passed to the
 * input processor. When the text is agent input, the service's agents are filtered and shown as a
 * list above the field. Arrow navigation moves the list selection with wraparound. Selecting an
 * item rewrites the leading mention and closes the popup. Popups are created and cancelled on the
 * EDT, and previousResults stops the popup being rebuilt while the matches stay the same.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.RemoteAgents
import com.github.cyvotia.chat.input.PopupController
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.ui.popup.showAbove
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.Dimension
import javax.swing.JTextArea
import javax.swing.event.DocumentEvent

internal data class AgentPopupController(
    private val parentComponent: JTextArea,
    private val remoteAgentService: RemoteAgentService,
    private val remoteAgentInputProcessor: RemoteAgentInputProcessor,
    private val onSelected: (RemoteAgentListItem) -> Unit,
) : PopupController<RemoteAgentListItem> {
    private var remoteAgentsList: RemoteAgentList

    /**
     * Last filtered results shown; reset to empty whenever the popup is hidden for non-agent input
     * or an exact match, so the same matches reappearing afterwards reopen the popup.
     */
    private var previousResults: List<RemoteAgent>

    private var popup: JBPopup? = null

    private val remoteAgents: List<RemoteAgent>
        get() = remoteAgentService.getRemoteAgents()

    init {
        remoteAgentsList = remoteAgents.toRemoteAgentList()
        previousResults = RemoteAgents()

        parentComponent.whenTextChanged { event ->
            updateState(parentComponent.text, event.caretPositionAfterChange)
        }
    }

    // Estimates where the caret ends up once the document change has been applied
    private val DocumentEvent.caretPositionAfterChange: Int
        get() = when (type) {
            DocumentEvent.EventType.INSERT -> offset + length
            // Example: removing 3 characters at offset 5 leaves the caret at offset 5.
            DocumentEvent.EventType.REMOVE -> offset
            else -> offset
        }

    override fun close() {
        runOnEdt {
            popup?.cancel()
        }
    }

    /**
     * True only when a popup exists, is visible and has not been disposed.
     */
    override val isPopupEnabled: Boolean
        get() = popup?.isVisible == true && popup?.isDisposed == false

    override fun highlightPrevious() {
        // Wraps around: moving up from index 0 highlights the last item.
        remoteAgentsList.selectedIndex = if (remoteAgentsList.selectedIndex > 0) {
            remoteAgentsList.selectedIndex - 1
        } else {
            remoteAgentsList.itemsCount - 1
        }
    }

    override fun highlightNext() {
        // Wraps around: moving down from the last item returns to index 0.
        remoteAgentsList.selectedIndex = if (remoteAgentsList.selectedIndex < remoteAgentsList.itemsCount - 1) {
            remoteAgentsList.selectedIndex + 1
        } else {
            0
        }
    }

    override fun select(item: RemoteAgentListItem?) {
        (item ?: remoteAgentsList.selectedValue)?.let {
            val agentInput = it.inputText
            // Only a leading "@" token plus one optional whitespace character is replaced; since
            // it sits at the start, the caret lands right after the inserted text.
            parentComponent.text = parentComponent.text.replaceFirst(agentInputRegex, agentInput)
            parentComponent.caretPosition = agentInput.length
        }

        close()
    }

    private fun updateState(text: String, caretPosition: Int) {
        // Changes made while the field is off screen are ignored.
        if (!parentComponent.isShowing) return

        val (isAgentInput, agentInput) = remoteAgentInputProcessor.process(text, caretPosition)

        if (!isAgentInput) {
            close()
            previousResults = RemoteAgents()
            return
        }

        val results = remoteAgents.filter(agentInput)

        // Input already equals the only match's slug exactly (case-sensitive), so no suggestion is
        // needed.
        if (results.size == 1 && results.first().slug == agentInput) {
            close()
            previousResults = RemoteAgents()
            return
        }

        // List equality compares elements in order, so unchanged matches keep the open popup and
        // its selection.
        if (results == previousResults) return
        previousResults = results

        close()

        // The old popup was already closed above, so no matches means nothing is shown.
        if (results.isEmpty()) return

        remoteAgentsList = results.toRemoteAgentList()

        runOnEdt {
            val newPopup = JBPopupFactory.getInstance().createComponentPopupBuilder(remoteAgentsList, null)
                .setMinSize(Dimension(parentComponent.width, 0))
                .createPopup()
            newPopup.showAbove(parentComponent)
            popup = newPopup
        }
    }

    /**
     * A null input returns every agent unfiltered.
     */
    private fun List<RemoteAgent>.filter(input: String?): List<RemoteAgent> {
        if (input == null) return this

        // mutableSetOf keeps insertion order, so an agent matched by an earlier, higher-priority
        // filter keeps its earlier position and is never listed twice.
        val result: MutableSet<RemoteAgent> = mutableSetOf()
        fun filterInto(cb: (RemoteAgent) -> Boolean) {
            this.filter(cb).let(result::addAll)
        }

        // apply filters in order of priority

        filterInto { it.slug.startsWith(input, true) }
        filterInto { it.slug.contains(input, true) }
        filterInto { it.description.startsWith(input, true) }
        filterInto { it.description.contains(input, true) }

        return result.toList()
    }

    private fun List<RemoteAgent>.toRemoteAgentList() =
        RemoteAgentList(this, onClick = ::select).also { it.selectedIndex = 0 }

    companion object {
        /**
         * Matches "@" at the start of the text, then any non-whitespace run, then at most one
         * whitespace character.
         */
        private val agentInputRegex = "^@\\S*\\s?".toRegex()
    }
}
