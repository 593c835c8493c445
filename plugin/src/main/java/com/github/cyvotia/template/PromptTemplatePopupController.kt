/*
 * Shows a popup of prompt templates above a text component while its text is a single word
 * starting with a slash, and runs the chosen template. updateState filters server and MCP
 * templates by the scopes for the current chat mode. It rebuilds the list and popup only when the
 * results change, and cancels the popup for any other text. Keyboard navigation, select() and
 * mouse clicks in the list all dispatch the same way: client-side templates call back and clear
 * the text, MCP templates fetch prompt messages, and all others go to
 * onServerSideTemplateSelected. The fields popup, list and previousResults are shared state, and
 * list is read only after isPopupEnabled confirms that updateState has built a visible popup.
 */
package com.github.cyvotia.template

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.settings.SettingsConfigurableIds
import com.github.cyvotia.settings.SettingsNavigationUtil
import com.github.cyvotia.ui.popup.showAbove
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.getApplication
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants
import javax.swing.text.JTextComponent
import kotlin.math.min

class PromptTemplatePopupController(
    private val parentComponent: JComponent,
    private val promptTemplateScopes: List<PromptTemplateScope> = emptyList(),
    private val project: Project? = null,
    private val onClientSideTemplateCallback: (String) -> Unit = {},
    private val onServerSideTemplateSelected: (ConversationPromptTemplate) -> Unit = { template ->
        if (parentComponent is JTextComponent) {
            // The default handler writes the command with a trailing space, so template "fix"
            // gives "/fix ". That text splits into two words, so the next updateState closes the
            // popup instead of reopening it.
            parentComponent.text = "/${template.id} "
        }
    },
    /** Takes the images and resources of a chosen MCP prompt as context files. */
    private val onContextFileAdded: (VirtualFile) -> Unit = {},
) : PromptTemplatePopupHandler {
    private val promptTemplateService = PromptTemplateService()
    private var popup: JBPopup? = null

    // Combine server-provided templates and MCP prompt templates
    private val promptTemplates = promptTemplateService.getPromptTemplates() +
                                  promptTemplateService.getMcpPromptTemplates()
    // Holds the last filtered results, so a keystroke that yields an equal list leaves the open
    // popup and its selection untouched.
    private var previousResults = listOf<ConversationPromptTemplate>()
    private lateinit var list: PromptTemplateList

    companion object {
        /**
         * This is a getter, so the scaled height is computed again on each access rather than
         * fixed once.
         */
        private val MAX_POPUP_HEIGHT get() = JBUI.scale(300)
    }
    private val splitRegex = Regex("\\s+")
    private val log: Logger = GitHubLogger(PromptTemplatePopupController::class.java)

    private fun getCurrentScopes(): List<PromptTemplateScope> {
        // If no project is available, use the static scopes passed in constructor
        if (project == null) {
            return promptTemplateScopes
        }
        
        // Get the current chat mode and return appropriate scopes
        val chatModeService = project.service<ChatModeService>()
        // The mode is read on every call, so a mode change between keystrokes changes which
        // templates the next filter shows.
        val currentMode = chatModeService.currentMode.value
        
        return getScopesForChatMode(currentMode)
    }

    // The branches are checked in order, so a mode that reports more than one kind gets the first
    // matching scope.
    private fun getScopesForChatMode(chatMode: ChatMode): List<PromptTemplateScope> = when {
        chatMode.isAgentKind() -> listOf(PromptTemplateScope.AgentPanel)
        chatMode.isAskKind() -> listOf(PromptTemplateScope.ChatPanel)
        chatMode.isEditKind() -> listOf(PromptTemplateScope.EditsPanel)
        else -> promptTemplateScopes // fallback to static scopes for unknown modes
    }

    init {
        // Register callbacks for client-side templates
        registerClientSideCallbacks()
    }

    // Both ids are passed unchanged to onClientSideTemplateCallback, so the owner tells the
    // templates apart by id.
    private fun registerClientSideCallbacks() {
        // Register the clear file context callback
        PromptTemplateService.registerClientSideCallback("clearFileContext") {
            // This will be called when the clear file context template is selected
            onClientSideTemplateCallback("clearFileContext")
        }

        // Register the add open files callback
        PromptTemplateService.registerClientSideCallback("add_open_files") {
            // This will be called when the add open files template is selected
            onClientSideTemplateCallback("add_open_files")
        }
    }

    override fun updateState(text: String) {
        // Whitespace splitting counts words: "/fi" gives one part and "/fix arg" gives two. Empty
        // text also gives one part, so the isNotEmpty check below is what rejects it.
        val isSingleWord = text.split(splitRegex).size == 1
        if (text.isNotEmpty() && text.first() == '/' && isSingleWord) {
            runOnEdt {
                // Drops the leading slash, so "/fi" filters with "fi" and a lone "/" filters with
                // an empty string.
                val filterText = text.substring(1)
                // Get dynamic scopes based on current chat mode
                val currentScopes = getCurrentScopes()
                // Combine server templates and MCP templates
                val serverResults = promptTemplateService.getPromptTemplates(filterText, currentScopes)
                val mcpResults = promptTemplateService.getMcpPromptTemplates(filterText, currentScopes)
                val results = serverResults + mcpResults
                if (results != previousResults) {
                    // The list is rebuilt even when the results are empty, which keeps list
                    // initialized for later accessibility and selection calls.
                    list = newList(results.toComponent())
                    if (popup != null && popup!!.isVisible) {
                        popup!!.cancel()
                    }

                    if (results.isNotEmpty()) {
                        // Wrap the list in a scroll pane and set its size
                        val pane = JBScrollPane(list)
                        // The width follows the parent and the height is capped. A 450-pixel list
                        // is clipped to the scaled 300 and scrolls vertically.
                        pane.preferredSize = Dimension(parentComponent.width, min(list.preferredSize.height, MAX_POPUP_HEIGHT))
                        pane.border = null
                        pane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                        pane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
                        // The popup does not request focus, so the caret stays in the parent and
                        // further typing keeps driving updateState.
                        popup =
                            JBPopupFactory.getInstance().createComponentPopupBuilder(pane, null)
                                .setRequestFocus(false)
                                .setMinSize(Dimension(parentComponent.width, 0))
                                .createPopup()

                        popup?.showAbove(parentComponent)
                        // The first item is preselected, so select() can act at once without any
                        // arrow-key navigation.
                        list.selectedIndex = 0
                        updateParentAccessibility()
                    }
                    previousResults = if (results.isEmpty()) listOf() else results
                }
            }
        } else {
            // Clearing the cached results makes retyping the same prefix build a new popup instead
            // of matching the stale list.
            previousResults = listOf()
            popup?.cancel()
        }
    }

    override fun close() {
        popup?.cancel()
    }

    override fun isPopupEnabled(): Boolean {
        // Every method that touches list checks this first, because list is lateinit and only
        // meaningful while a popup is showing.
        return popup != null && popup!!.isVisible && !popup!!.isDisposed
    }

    fun highlightPrevious() {
        if (!isPopupEnabled()) {
            return
        }

        if (list.selectedIndex > 0) {
            list.selectedIndex = list.selectedIndex - 1
        } else {
            // Navigation wraps: moving up from index 0 jumps to the last item.
            list.selectedIndex = list.itemsCount - 1
        }
        list.ensureIndexIsVisible(list.selectedIndex)
        updateParentAccessibility()
    }

    fun highlightNext() {
        if (!isPopupEnabled()) {
            return
        }

        val index = list.selectedIndex
        if (index < list.itemsCount - 1) {
            list.selectedIndex = list.selectedIndex + 1
        } else {
            // Moving down from the last item wraps back to index 0.
            list.selectedIndex = 0
        }
        list.ensureIndexIsVisible(list.selectedIndex)
        updateParentAccessibility()
    }

    // The default action repeats the click handler in newList, so Enter and a mouse click behave
    // the same.
    fun select(onSelect: (PromptTemplateListItemComponent) -> Unit = {
        val template = it.conversationPromptTemplate
        if (ClientSidePromptTemplates.isClientSideTemplate(template.id)) {
            runClientSideTemplate(template.id)
        } else if (isMcpTemplate(template.id)) {
            // Handle MCP template
            onMcpTemplateSelected(template)
        } else {
            // Handle server-side template through callback (either default or provided)
            onServerSideTemplateSelected(template)
        }
    }) {
        if (!isPopupEnabled()) {
            return
        }

        // A disabled selected item is ignored and the popup stays open.
        if (!(list.selectedValue!!.isEnabled)) {
            return
        }

        if (list.selectedValue != null) {
            onSelect(list.selectedValue)
        }
        // The popup closes only after the action has run, so handlers still see the list and popup
        // as they were.
        popup?.cancel()
    }

    private fun newList(data: List<PromptTemplateListItemComponent>): PromptTemplateList {
        return PromptTemplateList(data) {
            // Clicks on disabled items do nothing and leave the popup open.
            if (it.isEnabled) {
                val template = it.conversationPromptTemplate
                if (ClientSidePromptTemplates.isClientSideTemplate(template.id)) {
                    runClientSideTemplate(template.id)
                } else if (isMcpTemplate(template.id)) {
                    // Handle MCP template
                    onMcpTemplateSelected(template)
                } else {
                    // Handle server-side template through callback (either default or provided)
                    onServerSideTemplateSelected(template)
                }
                popup?.cancel()
            }
        }
    }

    /**
     * Checks if a template ID corresponds to an MCP template.
     */
    private fun isMcpTemplate(templateId: String): Boolean {
        // Check if templateId is among the known MCP prompt templates
        return promptTemplateService.getMcpPromptTemplates().any { it.id == templateId }
    }

    /**
     * Handle selection of an MCP template.
     */
    private fun onMcpTemplateSelected(template: ConversationPromptTemplate) {
        // Set the template ID in the text component
        if (parentComponent is JTextComponent) {
            // The command text is shown right away, before any arguments are requested or messages
            // are fetched.
            parentComponent.text = "/${template.id} "
        }
        
        // Parse server name and prompt name from the template ID (mcp.<server>.<prompt>)
        // Split at the last dot, so a server name may itself contain dots: "mcp.my.server.summarize"
        // gives server "my.server" and prompt "summarize"; an id without the prefix or a server is
        // logged and dropped.
        val qualifiedName = template.id.removePrefix("mcp.")
        val lastDot = qualifiedName.lastIndexOf('.')
        if (!template.id.startsWith("mcp.") || lastDot <= 0) {
            log.error("Invalid MCP prompt ID format: ${template.id}. Expected format: mcp.<server>.<prompt>")
            return
        }
        val serverName = qualifiedName.substring(0, lastDot)
        val promptName = qualifiedName.substring(lastDot + 1)
        // Null arguments are treated as none, so the prompt is fetched directly without the
        // arguments popup.
        val arguments = template.arguments ?: emptyList()
        
        if (arguments.isNotEmpty()) {
            // The popup shows at once; each argument's completions are fetched with an empty prefix
            // and no context afterwards, and offered while the popup is still open.
            val argumentsPopup = McpPromptArgumentsPopup(
                parentComponent,
                arguments.associateWith { emptyList() },
                onSubmit = { argumentValues -> fetchMcpPrompt(serverName, promptName, argumentValues) },
                onBackspace = { (parentComponent as? JTextComponent)?.text = "" },
            )
            argumentsPopup.show()
            arguments.forEach { argument ->
                getApplication().executeOnPooledThread {
                    val completions = try {
                        promptTemplateService.completePrompt(serverName, promptName, argument.name, "", emptyMap())
                    } catch (e: Exception) {
                        log.warn("Failed to fetch completions for argument '${argument.name}'", e)
                        emptyList()
                    }
                    if (completions.isNotEmpty()) runOnEdt { if (argumentsPopup.isActive()) argumentsPopup.updateSuggestions(argument.name, completions) }
                }
            }
        } else {
            fetchMcpPrompt(serverName, promptName, emptyMap())
        }
    }

    /**
     * Fetches the prompt on a pooled thread: its text replaces the input's text, its images and
     * resources become context files; a failure is shown to the user.
     */
    private fun fetchMcpPrompt(serverName: String, promptName: String, arguments: Map<String, String>) {
        getApplication().executeOnPooledThread {
            try {
                val prompt = promptTemplateService.getMcpPrompt(serverName, promptName, arguments)
                runOnEdt {
                    if (parentComponent is JTextComponent) {
                        parentComponent.text = prompt.text
                    }
                    (prompt.images + prompt.resources).forEach(onContextFileAdded)
                }
            } catch (e: Exception) {
                log.warn("Failed to get MCP prompt $serverName/$promptName", e)
                CopilotNotificationUtils.showError(project, "Failed to get MCP prompt: ${(e.cause ?: e).message}", timeoutMs = 30_000)
            }
        }
    }

    /**
     * Runs a client-side template and clears the input: "memory" opens the customization settings,
     * the others go to [onClientSideTemplateCallback].
     */
    private fun runClientSideTemplate(templateId: String) {
        if (templateId == ClientSidePromptTemplates.MEMORY_TEMPLATE_ID && project != null) {
            SettingsNavigationUtil.showSettingsById(project, SettingsConfigurableIds.CUSTOMIZATION)
        } else {
            onClientSideTemplateCallback(templateId)
        }
        if (parentComponent is JTextComponent) {
            parentComponent.text = ""
        }
    }

    // Disposal only cancels the popup, and the client-side callbacks registered in init are left
    // as they are.
    override fun dispose() {
        // Clean up resources when the component is disposed
        popup?.cancel()
    }

    private fun updateParentAccessibility() {
        if (parentComponent is JTextComponent) {
            // The accessible description changes only while the popup is showing and an item is
            // selected, so screen readers follow the arrow-key highlight.
            if (popup != null && popup!!.isVisible && list.selectedValue != null) {
                val selectedItem = list.selectedValue
                val template = selectedItem.conversationPromptTemplate
                
                // The first item also announces that the popup is open. Item 0 reads "Suggested
                // list popup is open. /fix - <description>.", while later items read only "/fix -
                // <description>.".
                val accessibilityText: String = if (list.selectedIndex == 0) {
                    "Suggested list popup is open. /${template.id} - ${template.description}."
                } else {
                    "/${template.id} - ${template.description}."
                }
                parentComponent.accessibleContext.setAccessibleDescription(accessibilityText)
            }
        }
    }
}
