package com.github.cyvotia.template

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.chatMode.UserSelectedChatModeService
import com.github.cyvotia.agent.input.ContextItem
import com.github.cyvotia.agent.input.CopilotAgentInputContextService
import com.github.cyvotia.agent.session.listener.AgentSessionCreateRequestListener
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.mstelemetry.MsTelemetryService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.settings.SettingsNavigationUtil
import com.github.cyvotia.ui.popup.showAbove
import com.github.cyvotia.util.ChatModeUtils
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The prompt template popup controller will display a popup when the user types '/' into a chat input.
 */
class PromptTemplatePopupController(
    private val parentComponent: javax.swing.JComponent,
    private val project: Project,
    private val onClientSideTemplateCallback: ((String) -> Unit)? = null,
    private val onServerSideTemplateSelected: (ConversationPromptTemplate) -> Unit = { template ->
        if (parentComponent is JTextComponent) {
            // By default a server template replaces the typed slash command with "/<id> ", leaving
            // the caret ready for more input.
            replaceSlashCommandText(parentComponent, "/${template.id} ")
        }
    },
    /** When provided, used for scope-based filtering instead of the auto-detected mode scope. */
    private val scopeProvider: (() -> List<PromptTemplateScope>)? = null
) : PromptTemplatePopupHandler {

    private val promptTemplateService = PromptTemplateService.getInstance()
    // A child scope lets dispose cancel this controller's coroutines without touching the
    // plugin-wide scope.
    private val coroutineScope: CoroutineScope =
        CopilotPluginService.getInstance(project).coroutineScope.childScope("PromptTemplatePopupController")
    private var popup: JBPopup? = null
    private var previousResults = listOf<ConversationPromptTemplate>()
    private lateinit var list: PromptTemplateList
    private val log: Logger = GitHubLogger(PromptTemplatePopupController::class.java)

    /**
     * Returns the active scope(s) for the given chat mode.
     *
     * Each ChatMode is declared whether it `isAgentKind`, `isAskKind`, or `isEditKind`;
     * those predicates make the mode→scope mapping declarative.
     */
    private fun getScopesForChatMode(chatMode: ChatMode): List<PromptTemplateScope> = when {
        // Inline agent modes share the agent panel scope; any mode matching no kind falls back to
        // the chat panel.
        chatMode.isAgentKind() || chatMode.isInlineAgentKind() -> listOf(PromptTemplateScope.AgentPanel)
        chatMode.isAskKind()                                    -> listOf(PromptTemplateScope.ChatPanel)
        chatMode.isEditKind()                                   -> listOf(PromptTemplateScope.EditsPanel)
        else                                                    -> listOf(PromptTemplateScope.ChatPanel)
    }

    /**
     * Handles client-side templates when used directly in the Agent Panel.
     * This is used when the PromptTemplatePopupController is used without a client-side template callback.
     */
    private fun handleAgentPanelClientSideTemplate(templateId: String) {
        val contextService = project.service<CopilotAgentInputContextService>()
        when (templateId) {
            "memory" -> runOnEdt {
                SettingsNavigationUtil.showSettingsById(
                    project,
                    "com.github.cyvotia.settings.customization.CustomizationConfigurable"
                )
            }
            "clear" -> {
                contextService.clearAllItems()
                // "clear" also asks for a new agent session, whereas "clearFileContext" only
                // empties the context items.
                project.messageBus.syncPublisher(AgentSessionCreateRequestListener.TOPIC).onAgentSessionCreateRequest()
            }
            "clearFileContext" -> contextService.clearAllItems()
            "add_open_files" -> contextService.addAllOpenFiles()
        }
    }

    override fun updateState() {
        SwingUtilities.invokeLater {
            // By the time this queued block runs, the project may be disposed or the input hidden,
            // so nothing is shown then.
            if (project.isDisposed || !parentComponent.isShowing) return@invokeLater
            val inputField = parentComponent as? JTextComponent ?: return@invokeLater
            val textDocument = inputField.document
            val caretPosition = inputField.caretPosition
            val inputText = textDocument.getText(0, textDocument.length)

            // Check whether the text before the caret should open the slash popup
            if (shouldTriggerSlashPopup(inputText, caretPosition)) {
                // The caret can lie outside the text when the document changed after this was
                // queued; clamping keeps substring in range.
                val inputBeforeCaret = inputText.substring(0, caretPosition.coerceIn(0, inputText.length))
                val trimmedInput = inputBeforeCaret.trimStart()
                // Leading whitespace was trimmed above, so this drops the slash even for input
                // like "  /exp", leaving "exp" as the filter.
                val replacementString = trimmedInput.substring(1) // Remove the '/' character
                // Only show commands allowed for the current chat mode
                val chatModeService = project.getService(UserSelectedChatModeService::class.java)
                val currentMode = chatModeService?.selectedChatMode?.value
                // With no selected mode the scope list is empty, and filterScopes then applies no
                // scope filtering at all.
                val modeScopes = currentMode?.let { getScopesForChatMode(it) } ?: emptyList()
                // Use the caller-provided scope when available; fall back to the auto-detected mode scope.
                val activeScopes = scopeProvider?.invoke() ?: modeScopes

                val serverTemplates = filterScopes(
                    filterCommands(promptTemplateService.getPromptTemplates(project).value, replacementString),
                    activeScopes
                )
                // MCP prompts are filtered by text and scope, then appended after the server templates.
                val mcpTemplates = filterScopes(
                    filterByText(promptTemplateService.getMcpPromptTemplates(project).value, replacementString),
                    activeScopes
                )
                // Server templates always come before MCP prompts in the popup.
                val filteredCommands = serverTemplates + mcpTemplates

                // Check for exact match to hide popup
                if (filteredCommands.size == 1 && filteredCommands.first().id == replacementString) {
                    // Typing a command in full, e.g. "/fix" when "fix" is the sole match, closes
                    // the popup. Clearing previousResults lets it reopen if the text is edited
                    // again.
                    previousResults = listOf()
                    popup?.cancel()
                    return@invokeLater
                }
                val hadPreviousResults = previousResults.isNotEmpty()
                if (shouldResetPreviousResultsAfterDismiss(hadPreviousResults, popup?.isVisible == true)) {
                    // The popup was dismissed while results were shown; reset the guard so the
                    // popup can reopen for the same input.
                    previousResults = listOf()
                }
                // The list is rebuilt only when the matches change, so keystrokes that leave the
                // result set unchanged keep the current popup and selection instead of resetting
                // to the first item.
                if (filteredCommands != previousResults) {
                    val components = toComponent(filteredCommands, project)
                    // list is assigned before any popup is created, and isPopupEnabled needs a
                    // live popup, so the navigation and select methods never reach an
                    // uninitialised list.
                    list = newList(components)
                    if (popup?.isVisible == true) {
                        popup?.cancel()
                    }
                    if (filteredCommands.isNotEmpty()) {
                        val listComponent = JBScrollPane(list).apply {
                            val desiredHeight = list.preferredSize.height
                            // Lists taller than MAX_POPUP_HEIGHT scroll inside the popup instead
                            // of growing it.
                            val clampedHeight = minOf(desiredHeight, MAX_POPUP_HEIGHT)
                            preferredSize =
                                Dimension(
                                    (parentComponent as JTextComponent).width,
                                    clampedHeight,
                                )

                            // Set no border to display a clean frameless popup.
                            border = null

                            // Disable horizontal scrollbar to ensure a correct width of popup elements.
                            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER

                            // Show the vertical scrollbar only when needed.
                            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                        }
                        // Without focus, typing continues in the input field while the popup is
                        // open.
                        popup = JBPopupFactory.getInstance().createComponentPopupBuilder(listComponent, null)
                            .setRequestFocus(false)
                            .setMinSize(Dimension((parentComponent as JTextComponent).width, 0))
                            .createPopup()
                        // This ensures a proper popup placement.
                        (parentComponent as? JTextComponent)?.rootPane?.validate()
                        popup?.showAbove(parentComponent)
                        // after displaying the popup, set the first item selected.
                        list.selectedIndex = 0
                        // Track popup shown
                        trackPopupShown()
                        // Update accessibility after popup is shown
                        updateParentAccessibility()
                    }
                    // An empty result is recorded too, so repeated keystrokes with no matches do
                    // not rebuild the list.
                    previousResults = filteredCommands.ifEmpty { listOf() }
                }
            } else {
                previousResults = listOf()
                popup?.cancel()
            }
        }
    }

    /**
     * Close the prompt template popup.
     */
    override fun close() {
        popup?.cancel()
    }

    // A cancelled popup may still be referenced, so both visibility and disposal are checked.
    override fun isPopupEnabled(): Boolean = popup?.isVisible == true && popup?.isDisposed == false

    fun highlightPrevious() {
        if (!isPopupEnabled()) {
            return
        }

        if (list.selectedIndex > 0) {
            list.selectedIndex -= 1
        } else {
            // Moving up from the first item wraps around to the last.
            list.selectedIndex = list.itemsCount - 1
        }
        list.ensureIndexIsVisible(list.selectedIndex)
        updateParentAccessibility()
    }

    fun highlightNext() {
        if (!isPopupEnabled()) {
            return
        }

        if (list.selectedIndex < list.itemsCount - 1) {
            list.selectedIndex += 1
        } else {
            // Moving down from the last item wraps around to the first.
            list.selectedIndex = 0
        }
        list.ensureIndexIsVisible(list.selectedIndex)
        updateParentAccessibility()
    }

    /**
     * Passes the currently selected item to [onSelect] and closes the popup.
     */
    fun select(onSelect: (PromptTemplateListItemComponent) -> Unit = { selectedItem ->
        val selectedTemplate = selectedItem.conversationPromptTemplate
        // Check if the selected template is a client-side only template
        if (ClientSidePromptTemplates.isClientSideTemplate(selectedTemplate.id)) {
            // Use callback if provided, otherwise handle directly
            if (onClientSideTemplateCallback != null) {
                onClientSideTemplateCallback.invoke(selectedTemplate.id)
            } else {
                // Fallback: handle client-side template directly in the agent panel
                handleAgentPanelClientSideTemplate(selectedTemplate.id)
            }
            // Clear the input text
            if (parentComponent is JTextComponent) {
                // Client-side templates act directly, so the slash command text is removed rather
                // than left to be sent.
                parentComponent.text = ""
            }
        } else if (isMcpTemplate(selectedTemplate.id)) {
            onMcpTemplateSelected(selectedTemplate)
        } else {
            // Use the injected callback or default behavior for server-side templates
            onServerSideTemplateSelected.invoke(selectedTemplate)
        }
    }) {
        if (!isPopupEnabled()) {
            return
        }
        // A disabled item cannot be chosen; returning before popup.cancel keeps the popup open.
        if (!(list.selectedValue as PromptTemplateListItemComponent).isEnabled) {
            return
        }
        // If a value is selected from popup.
        if (list.selectedValue != null) {
            // Track item selection
            trackItemSelected((list.selectedValue as PromptTemplateListItemComponent).conversationPromptTemplate)
            // Call the injected callback with the selected item component
            val selectedItem = (list.selectedValue as PromptTemplateListItemComponent)
            onSelect(selectedItem)
        }
        popup?.cancel()
    }

    /**
     * Creates a new list that handles item selection.
     */
    private fun newList(data: List<PromptTemplateListItemComponent>): PromptTemplateList =
        PromptTemplateList(data) { selectedItem ->
            if (!selectedItem.isEnabled) return@PromptTemplateList
            val selectedTemplate = selectedItem.conversationPromptTemplate
            // Track item selection
            trackItemSelected(selectedTemplate)
            // Check if this is a client-side only template
            if (ClientSidePromptTemplates.isClientSideTemplate(selectedTemplate.id)) {
                // Use callback if provided, otherwise handle directly
                if (onClientSideTemplateCallback != null) {
                    onClientSideTemplateCallback.invoke(selectedTemplate.id)
                } else {
                    // Fallback: handle client-side template directly in the agent panel
                    handleAgentPanelClientSideTemplate(selectedTemplate.id)
                }
                // Clear the input text
                if (parentComponent is JTextComponent) {
                    // Client-side templates act directly, so the slash command text is removed
                    // rather than left to be sent.
                    parentComponent.text = ""
                }
            } else if (isMcpTemplate(selectedTemplate.id)) {
                onMcpTemplateSelected(selectedTemplate)
            } else {
                // Use the injected callback or default behavior for server-side templates
                onServerSideTemplateSelected.invoke(selectedTemplate)
            }
            popup?.cancel()
        }

    // An id counts as MCP only while it appears in the current MCP template list; select checks
    // client-side ids before this.
    private fun isMcpTemplate(id: String): Boolean =
        promptTemplateService.getMcpPromptTemplates().value.any { it.id == id }

    private fun onMcpTemplateSelected(selectedTemplate: ConversationPromptTemplate) {
        if (parentComponent is JTextComponent) {
            // The command text is replaced first, so the input shows "/<id> " while arguments are
            // gathered or the prompt is fetched.
            replaceSlashCommandText(parentComponent, "/${selectedTemplate.id} ")
        }
        // Ids have the form mcp.<server>.<prompt>, split at the last dot so a server name may
        // itself contain dots: "mcp.my.server.summarize" gives server "my.server" and prompt
        // "summarize". Requiring lastDotIndex > 0 rejects an empty server name; an id without the
        // "mcp." prefix passes removePrefix unchanged but fails the startsWith check and is
        // logged.
        val promptName = selectedTemplate.id.removePrefix("mcp.")
        val lastDotIndex = promptName.lastIndexOf('.')
        if (selectedTemplate.id.startsWith("mcp.") && lastDotIndex > 0) {
            val serverName = promptName.substring(0, lastDotIndex)
            val promptId = promptName.substring(lastDotIndex + 1)
            val args = selectedTemplate.arguments ?: emptyList()
            if (args.isNotEmpty()) {
                // Each argument starts with no suggestions; the completion requests below fill
                // them in as they arrive.
                val mcpArgumentPopup = McpPromptArgumentsPopup(
                    relativeTo = parentComponent,
                    arguments = args.associateWith { emptyList() },
                    onSubmit = { resolvedArgs ->
                        if (parentComponent is JTextComponent) {
                            // Launched in the controller's own scope, so dispose cancels an
                            // outstanding prompt fetch.
                            coroutineScope.launch {
                                try {
                                    val prompt = promptTemplateService.getMcpPrompt(serverName, promptId, resolvedArgs)
                                    handleMcpPrompt(prompt)
                                } catch (e: Throwable) {
                                    handleMcpPromptError(e)
                                }
                            }
                        }
                    },
                    onBackspace = {
                        if (parentComponent is JTextComponent) {
                            parentComponent.text = ""
                        }
                    }
                )
                mcpArgumentPopup.show()
                // Fetch argument completion suggestions concurrently for each argument
                args.forEach { argument ->
                    if (!mcpArgumentPopup.isActive()) return
                    coroutineScope.launch {
                        val completions = try {
                            if (mcpArgumentPopup.isActive())
                                // Completions are requested with an empty prefix and no other
                                // argument values, giving the initial suggestions.
                                promptTemplateService.completePrompt(serverName, promptId, argument.name, "", emptyMap())
                            else return@launch
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            log.warn("Failed to fetch completions for argument '${argument.name}'", e)
                            return@launch
                        }
                        if (completions.isNotEmpty()) {
                            // The argument popup is Swing UI, so suggestions are applied on the
                            // EDT.
                            withContext(Dispatchers.EDT) {
                                mcpArgumentPopup.updateSuggestions(argument.name, completions)
                            }
                        }
                    }
                }
            } else {
                coroutineScope.launch {
                    try {
                        val prompt = promptTemplateService.getMcpPrompt(serverName, promptId)
                        handleMcpPrompt(prompt)
                    } catch (e: Throwable) {
                        handleMcpPromptError(e)
                    }
                }
            }
        } else {
            log.error("Invalid MCP prompt ID format: ${selectedTemplate.id}. Expected format: mcp.<server>.<prompt>")
        }
    }

    override fun dispose() {
        popup?.cancel()
        coroutineScope.cancel()
    }

    /**
     * Updates the parent component's accessible description when popup state changes
     */
    private fun updateParentAccessibility() {
        if (parentComponent is JTextComponent) {
            if (popup?.isVisible == true && list.selectedValue != null) {
                val selectedTemplate =
                    (list.selectedValue as PromptTemplateListItemComponent).conversationPromptTemplate
                val isFirstItem = list.selectedIndex == 0
                (parentComponent as JTextComponent).accessibleContext.accessibleDescription =
                    if (isFirstItem) {
                        "Suggested list popup is open. /${selectedTemplate.id} - ${selectedTemplate.description}."
                    } else {
                        "/${selectedTemplate.id} - ${selectedTemplate.description}."
                    }
            }
        }
    }

    /**
     * Tracks when the popup is shown
     */
    private fun trackPopupShown() {
        MsTelemetryService.getInstance()
            .event(TELEMETRY_POPUP_SHOWN)
            .track()
    }

    /**
     * Tracks when an item is selected from the popup
     */
    private fun trackItemSelected(template: ConversationPromptTemplate) {
        // A template without a source is reported as "others", and only builtin templates include
        // their id in the event.
        val source = template.source ?: "others"
        val event = MsTelemetryService.getInstance()
            .event(TELEMETRY_POPUP_SELECTED)
            .withProperty("type", source)

        if (source == "builtin") {
            event.withProperty("commandId", template.id)
        }
        event.withProperty("mode", ChatModeUtils.getCurrentChatModeKind(project))
        event.track()
    }

    /**
     * Inserts the resolved MCP prompt text into the input and adds any prompt resources
     * and images as file context items in the agent input context panel.
     */
    private suspend fun handleMcpPrompt(prompt: ResolvedMcpPrompt) {
        val contextService = project.service<CopilotAgentInputContextService>()
        // The input text and context panel are Swing state, so both are changed on the EDT.
        withContext(Dispatchers.EDT) {
            if (parentComponent is JTextComponent) {
                parentComponent.text = prompt.text
            }
            prompt.images.forEach { file -> contextService.addUiItem(ContextItem.from(file)) }
            prompt.resources.forEach { file -> contextService.addUiItem(ContextItem.from(file)) }
        }
    }

    private fun handleMcpPromptError(e: Throwable) {
        // This runs inside the launched coroutine's catch, so a cancellation must be rethrown here
        // rather than shown to the user as an error.
        if (e is CancellationException) throw e
        thisLogger().warn(e)
        // A wrapped failure usually carries the useful message in its cause, so that is preferred.
        val message = if (e.cause != null) {
            "Failed to get MCP prompt: ${e.cause?.message}"
        } else {
            "Failed to get MCP prompt: ${e.message}"
        }
        // 30 seconds is passed as 30000 milliseconds.
        CopilotNotificationUtils.showError(project, message, null, TimeUnit.SECONDS.toMillis(30).toInt())
    }

    private fun filterCommands(commands: List<ConversationPromptTemplate>, filter: String): List<ConversationPromptTemplate> {
        // A blank filter, such as just "/", returns every template in its original order,
        // client-side ones included.
        if (filter.isBlank()) return commands
        val matchesCommandIdStartsWith = linkedSetOf<ConversationPromptTemplate>()
        val matchesCommandIdContains = linkedSetOf<ConversationPromptTemplate>()
        val matchesDescriptionStartsWith = linkedSetOf<ConversationPromptTemplate>()
        val matchesDescriptionContains = linkedSetOf<ConversationPromptTemplate>()
        val matchesClientSide = linkedSetOf<ConversationPromptTemplate>()
        // Each template lands in at most one bucket, the first branch of the when that matches.
        // Client-side templates match on id only and always sort last.
        commands.forEach { command ->
            // Client-side templates always appear after other matches
            if (ClientSidePromptTemplates.isClientSideTemplate(command.id)) {
                if (command.id.contains(filter, ignoreCase = true)) {
                    matchesClientSide.add(command)
                }
            } else {
                when {
                    command.id.startsWith(filter, ignoreCase = true) -> matchesCommandIdStartsWith.add(command)
                    command.id.contains(filter, ignoreCase = true) -> matchesCommandIdContains.add(command)
                    command.description.startsWith(filter, ignoreCase = true) -> matchesDescriptionStartsWith.add(command)
                    command.description.contains(filter, ignoreCase = true) -> matchesDescriptionContains.add(command)
                }
            }
        }
        // Linked sets keep the original order within each bucket, so the result is id prefix, id
        // substring, description prefix, description substring, then client-side matches.
        val orderedSet = linkedSetOf<ConversationPromptTemplate>()
        orderedSet.addAll(matchesCommandIdStartsWith)
        orderedSet.addAll(matchesCommandIdContains)
        orderedSet.addAll(matchesDescriptionStartsWith)
        orderedSet.addAll(matchesDescriptionContains)
        orderedSet.addAll(matchesClientSide)
        return orderedSet.toList()
    }

    /**
     * Filters [templates] using a "contains" match on ID, description, and short description.
     * Used for MCP-provided prompts.
     */
    private fun filterByText(templates: List<ConversationPromptTemplate>, filter: String): List<ConversationPromptTemplate> {
        if (filter.isBlank()) return templates
        return templates.filter { template ->
            template.id.contains(filter, ignoreCase = true) ||
                template.description.contains(filter, ignoreCase = true) ||
                template.shortDescription.contains(filter, ignoreCase = true)
        }
    }

    /**
     * Filters [templates] to only those whose [ConversationPromptTemplate.scopes] contains at least
     * one entry from [scopes]'s template names. When [scopes] is empty no filtering is applied.
     */
    private fun filterScopes(templates: List<ConversationPromptTemplate>, scopes: List<PromptTemplateScope>): List<ConversationPromptTemplate> {
        // Empty scopes mean no restriction, not "match nothing".
        if (scopes.isEmpty()) return templates
        return templates.filter { template ->
            scopes.any { scope -> scope.templateName in template.scopes }
        }
    }

    companion object {
        /**
         * A getter, so the scaled height follows the current UI scale on every access: 300 at
         * 100%, 600 at 200%.
         */
        private val MAX_POPUP_HEIGHT: Int
            get() = JBUI.scale(300)
        private const val TELEMETRY_POPUP_SHOWN = "slash.popup.shown"
        private const val TELEMETRY_POPUP_SELECTED = "slash.popup.selected"
    }
}
