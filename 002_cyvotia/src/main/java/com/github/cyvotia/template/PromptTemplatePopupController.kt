/*
 * Drives a slash-command suggestion popup attached to a text component. updateState watches the
 * typed text, and when it is one token starting with the trigger character it queries server and
 * MCP templates filtered by the rest of the token, rebuilding the list and reopening the popup
 * above the parent only when the results change. Arrow-key navigation, select, or a click on the
 * list sends the chosen template down one of three paths: a client-side callback, MCP prompt
 * resolution, or the server-side handler. The popup, list and previousResults fields are mutable
 * state replaced on each change, and updateParentAccessibility mirrors the current selection into
 * the parent's accessible description.
 */
package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.ui.popup.showAbove
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.util.application

import java.awt.Dimension

import javax.swing.JComponent
import javax.swing.text.JTextComponent

class PromptTemplatePopupController(
    private val parentComponent: JComponent,
    private val promptTemplateScopes: List<PromptTemplateScope> = emptyList(),
    private val onClientSideTemplateCallback: (String) -> Unit = {},
    private val onServerSideTemplateSelected: (ConversationPromptTemplate) -> Unit = {
        if (parentComponent is JTextComponent) {
            // The default server-side handler replaces the whole input with the command and a
            // trailing space, for example "/fix ", so the user can keep typing after it.
            parentComponent.text = "/${it.id} "
        }
    }
) : PromptTemplatePopupHandler {

    private val promptTemplateService: PromptTemplateService = PromptTemplateService()

    private var popup: JBPopup? = null
    // This is computed once at construction and only seeds the initial list; later lists come from
    // filtered queries in updateState.
    private val promptTemplates = promptTemplateService.getPromptTemplates() + promptTemplateService.getMcpPromptTemplates()
    // This holds the last shown results so that updateState can skip rebuilding the popup when the
    // filtered results have not changed.
    private var previousResults: MutableList<ConversationPromptTemplate> = mutableListOf()
    private var list: PromptTemplateList = newList(promptTemplates.toComponent())

    private val splitRegex = "\\s+".toRegex()
    private val log: Logger = GitHubLogger(this::class.java)

    init {
        // The callbacks go into a map in the service's companion, keyed by template id, so a later
        // controller's registration replaces an earlier one's.
        registerClientSideCallbacks()
    }

    private fun registerClientSideCallbacks() {
        PromptTemplateService.registerClientSideCallback(PromptTemplateService.CLEAR_TEMPLATE_ID) {
            onClientSideTemplateCallback(PromptTemplateService.CLEAR_TEMPLATE_ID)
        }

        PromptTemplateService.registerClientSideCallback(PromptTemplateService.ADD_OPEN_FILES_TEMPLATE_ID) {
            onClientSideTemplateCallback(PromptTemplateService.ADD_OPEN_FILES_TEMPLATE_ID)
        }
    }

    override fun updateState(text: String) {
        // The text is split on runs of whitespace, so "/fix" gives one part, while "/fix " gives
        // two ("/fix" and an empty string), which closes the popup once a space is typed.
        val isSingleWorld = text.split(splitRegex).size == 1

        if (text.isNotEmpty() && text.first() == PromptTemplateService.PROMPT_TEMPLATE_TRIGGER && isSingleWorld) {
            runOnEdt {
                // Dropping the trigger character leaves the filter, so "/" alone queries with an
                // empty filter.
                val filterText = text.substring(1)
                val serverResults = promptTemplateService.getPromptTemplates(filterText, promptTemplateScopes)
                val mcpResults = promptTemplateService.getMcpPromptTemplates(filterText, promptTemplateScopes)

                // Combine server and MCP results
                val results = serverResults + mcpResults

                // List equality compares elements in order, so identical results leave the
                // existing popup and its selection untouched.
                if (results != previousResults) {
                    list = newList(results.toComponent())

                    // Any visible old popup is cancelled before a new one is built, so two popups
                    // never stack.
                    popup?.let { if (it.isVisible) it.cancel() }

                    if (results.isNotEmpty()) {
                        // The popup does not request focus, so keystrokes keep going to the text
                        // component, and its minimum width matches the parent.
                        popup = JBPopupFactory
                            .getInstance()
                            .createComponentPopupBuilder(list, null)
                            .setRequestFocus(false)
                            .setMinSize(Dimension(parentComponent.width, 0))
                            .createPopup()

                        popup?.showAbove(parentComponent)

                        list.selectedIndex = 0
                        updateParentAccessibility()
                    }

                    previousResults = if (results.isEmpty()) mutableListOf() else results as MutableList<ConversationPromptTemplate>
                }
            }
        } else {
            // Resetting here makes the next trigger rebuild the popup even if it yields the same
            // results as before.
            previousResults = mutableListOf()
            popup?.cancel()
        }
    }

    override fun close() {
        popup?.cancel()
    }

    override fun isPopupEnabled(): Boolean {
        // A popup counts as enabled only while it is both visible and not yet disposed.
        return popup?.isVisible == true && popup?.isDisposed == false
    }

    // Selection wraps around: at index 0 it moves to the last item.
    fun highlightPrevious() {
        if (list.selectedIndex > 0) {
            list.selectedIndex -= 1
        } else {
            list.selectedIndex = list.itemsCount - 1
        }
        updateParentAccessibility()
    }

    // At the last item, selection wraps back to index 0.
    fun highlightNext() {
        if (list.selectedIndex < list.itemsCount - 1) {
            list.selectedIndex += 1
        } else {
            list.selectedIndex = 0
        }
        updateParentAccessibility()
    }

    // By default a client-side template fires its registered callback and clears the input, an MCP
    // template is resolved, and any other template goes to onServerSideTemplateSelected.
    fun select(onSelect: (PromptTemplateListItemComponent) -> Unit = {
        val template = it.conversationPromptTemplate

        if (PromptTemplateService.isClientSideTemplate(template.id)) {
            onClientSideTemplateCallback(template.id)
            if (parentComponent is JTextComponent) {
                parentComponent.text = ""
            }
        } else if (isMcpTemplate(template.id)) {
            onMcpTemplateSelected(template)
        } else {
            onServerSideTemplateSelected(template)
        }
    }) {
        // A disabled item is ignored and the popup stays open.
        if (!(list.selectedValue as PromptTemplateListItemComponent).isEnabled) {
            return
        }
        list.selectedValue?.let { onSelect(it as PromptTemplateListItemComponent) }
        popup?.cancel()
    }

    // The click handler repeats the dispatch that select does, skips disabled items, and closes
    // the popup after a selection.
    private fun newList(data: List<PromptTemplateListItemComponent>): PromptTemplateList =
        PromptTemplateList(data) {
            if (it.isEnabled) {
                val template = it.conversationPromptTemplate

                if (PromptTemplateService.isClientSideTemplate(template.id)) {
                    onClientSideTemplateCallback(template.id)
                    if (parentComponent is JTextComponent) {
                        parentComponent.text = ""
                    }
                } else if (isMcpTemplate(template.id)) {
                    onMcpTemplateSelected(template)
                } else {
                    onServerSideTemplateSelected(template)
                }

                popup?.cancel()
            }
        }

    private fun isMcpTemplate(id: String): Boolean {
        // This asks the service for the full unfiltered MCP list on each call.
        return promptTemplateService.getMcpPromptTemplates().any { it.id == id }
    }

    private fun onMcpTemplateSelected(template: ConversationPromptTemplate) {
        if (parentComponent is JTextComponent) {
            parentComponent.text = "/${template.id} "
        }

        // Expected id format: mcp.<server>.<prompt>
        val templateNameParts = template.id.split(".")

        // For example, "mcp.files.summarize" gives server "files" and prompt "summarize"; an id
        // with any other number of dot-separated parts is logged as an error.
        if (templateNameParts.size == 3 && templateNameParts[0] == "mcp") {
            val serverName = templateNameParts[1]
            val promptName = templateNameParts[2]

            val arguments = template.arguments ?: emptyList()

            if (arguments.isNotEmpty()) {
                runOnEdt {
                    // Suggestions for each argument are requested with an empty current value and
                    // no already-resolved arguments, and this runs inside runOnEdt.
                    val argumentsWithSuggestions =
                        arguments.associateWith { argument ->
                            promptTemplateService
                                .completePrompt(serverName, promptName, argument.name, "", emptyMap())
                        }

                    McpPromptArgumentsPopup(parentComponent, argumentsWithSuggestions, { argumentValues ->
                        application.executeOnPooledThread {
                            val messagesText = promptTemplateService
                                .getMcpPrompt(serverName, promptName, argumentValues)

                            runOnEdt {
                                if (parentComponent is JTextComponent) {
                                    parentComponent.text = messagesText
                                }
                            }
                        }
                    }).show()
                }
            } else {
                application.executeOnPooledThread {
                    val messagesText = promptTemplateService.getMcpPrompt(serverName, promptName)

                    runOnEdt {
                        if (parentComponent is JTextComponent) {
                            parentComponent.text = messagesText
                        }
                    }
                }
            }
        } else {
            log.error("Invalid MCP prompt ID format: ${template.id}. Expected format: mcp.<server>.<prompt>")
        }
    }

    override fun dispose() {
        popup?.cancel()
    }

    private fun updateParentAccessibility() {
        if (parentComponent is JTextComponent) {
            if (popup?.isVisible == true && list.selectedValue != null) {
                val selectedTemplate = (list.selectedValue as PromptTemplateListItemComponent).conversationPromptTemplate
                val isFirstItem = list.selectedIndex == 0

                // Only the first item carries the popup-open announcement, for example "Suggested
                // list popup is open. /clear - Clear input and remove all context.", while later
                // items read only the id and description.
                parentComponent.accessibleContext.accessibleDescription = if (isFirstItem) {
                    "Suggested list popup is open. /${selectedTemplate.id} - ${selectedTemplate.description}."
                } else {
                    "/${selectedTemplate.id} - ${selectedTemplate.description}."
                }
            }
        }
    }
}
