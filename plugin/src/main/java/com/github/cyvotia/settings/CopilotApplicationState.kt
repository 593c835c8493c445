/*
 * Holds the plugin's application-wide settings as one object whose annotated fields the IntelliJ
 * XML serializer reads and writes, scalars through OptionTag and collections through XCollection.
 * Several toggles are private behind setters that write only on a real change, and some of those
 * setters then publish a SettingKey on SETTINGS_TOPIC. Language, terminal, edit and MCP data sit
 * behind methods that fold in legacy entries, merge defaults once, normalize server names or
 * return copies, while Transient keeps those methods out of serialization. clone builds a fresh
 * instance and refills each collection instead of sharing it.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.chat.conversation.utils.mcpToolKey
import com.github.cyvotia.diff.DiffMode
import com.github.cyvotia.lang.agent.commands.FetchStrategy
import com.github.cyvotia.lang.agent.commands.FileSafetyRule
import com.github.cyvotia.settings.language.LanguageAllowList
import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.Transient
import com.intellij.util.xmlb.annotations.XCollection
import java.awt.Color
import java.util.Locale
import kotlin.jvm.JvmField

/**
 * GitHub Copilot application state.
 *
 * [SETTINGS_TOPIC] – app-level settings changes
 */
class CopilotApplicationState {

    /**
     * Shared by every instance: the change topic and the default rule sets that new instances and
     * the terminal migration copy from.
     */
    companion object {
        /**
         * JvmField turns this into a static field, so Java callers can read it without going
         * through the companion.
         */
        @JvmField
        val SETTINGS_TOPIC: Topic<CopilotSettingsListener> = Topic.create("Copilot Settings", CopilotSettingsListener::class.java)

        /**
         * Compared with the stored terminalRulesVersion; raising it makes the next
         * getTerminalAutoApproveRules call merge any missing DEFAULT_TERMINAL_RULES keys once
         * more.
         */
        private const val CURRENT_TERMINAL_RULES_VERSION = 1

        /**
         * Keys are either plain command names or slash-delimited patterns with optional trailing
         * flags, and every default maps to false. The same map seeds terminalAutoApprove and is
         * the source of the migration merge.
         */
        internal val DEFAULT_TERMINAL_RULES: Map<String, Boolean> = mapOf(
            "rm" to false,
            "rmdir" to false,
            "del" to false,
            "kill" to false,
            "curl" to false,
            "wget" to false,
            "eval" to false,
            "chmod" to false,
            "chown" to false,
            "ri" to false,
            "rd" to false,
            "erase" to false,
            "/^Remove-Item\\b/i" to false,
            "/\\(.+\\)/s" to false,
            "/`.+`/s" to false,
            "/\\{.+\\}/s" to false,
            "/^tree\\b.*-o\\b/" to false,
            "/^sort\\b.*-(o|S)\\b/" to false,
            "/^find\\b.*-(delete|exec|execdir|fprint|fprintf|fls|ok|okdir)\\b/" to false,
        )

        /**
         * Holds a single rule whose isAutoApprove is false. Each instance copies these rules into
         * editAutoApprove instead of holding the shared objects.
         */
        @JvmField
        val DEFAULT_EDIT_AUTO_APPROVE_RULES: List<FileSafetyRule> = listOf(
            FileSafetyRule("**/.idea/**/*", false, "JetBrains settings files")
        )
    }

    @OptionTag("signinNotificationShown")
    @JvmField
    var signinNotificationShown = false

    @OptionTag("enableCompletions")
    @JvmField
    var enableCompletions = true

    @OptionTag("enableNextEditSuggestions")
    @JvmField
    var enableNextEditSuggestions = false // disable by default

    @OptionTag("inlineChatGutterIcon")
    @JvmField
    var inlineChatGutterIcon: Boolean = true

    /**
     * Older form of language settings, still read from storage. getLanguageAllowList drains it
     * into languageAllowList as false entries and then empties it.
     */
    @XCollection(propertyElementName = "disabledLanguages", elementTypes = [String::class], style = XCollection.Style.v2)
    private val disabledLanguageIds: MutableSet<String> = hashSetOf()

    /**
     * Maps language id to enabled flag; only reached through getLanguageAllowList and
     * setLanguageAllowList.
     */
    @XCollection(propertyElementName = "languageAllowList", elementTypes = [String::class, Boolean::class], style = XCollection.Style.v2)
    private val languageAllowList: MutableMap<String, Boolean> = hashMapOf()

    /**
     * Passed into every LanguageAllowList that getLanguageAllowList builds.
     */
    @OptionTag("languageAllowListReadOnly")
    var isLanguageAllowListReadOnly: Boolean = false

    /**
     * Folds the legacy set in before building the result, so a legacy id overrides any existing
     * entry for that id. Example: disabledLanguageIds {"JAVA"} and map {"kotlin": true, "JAVA":
     * true} give {"kotlin": true, "JAVA": false} and an empty legacy set.
     */
    fun getLanguageAllowList(): LanguageAllowList {
        disabledLanguageIds.forEach { disabledLanguageId -> languageAllowList[disabledLanguageId] = false }
        disabledLanguageIds.clear()
        return LanguageAllowList(isLanguageAllowListReadOnly, languageAllowList)
    }

    /**
     * Replaces the whole map with the given list's content. disabledLanguageIds is left alone, so
     * entries still waiting there turn into false again on the next get.
     */
    fun setLanguageAllowList(allowList: LanguageAllowList) {
        languageAllowList.clear()
        languageAllowList.putAll(allowList.asMap())
    }

    /**
     * Each of these three goes through getLanguageAllowList first, so the legacy fold runs before
     * reading; enable and disable then write back the entire updated list.
     */
    fun isEnabled(language: Language): Boolean = getLanguageAllowList().isEnabled(language.id)
    fun enableLanguage(language: Language) = setLanguageAllowList(getLanguageAllowList().enableLanguage(language.id))
    fun disableLanguage(language: Language) = setLanguageAllowList(getLanguageAllowList().disableLanguage(language.id))

    @OptionTag(value = "inlayTextColor", converter = ColorConverter::class)
    @JvmField
    var inlayTextColor: Color? = null

    @OptionTag("showIdeCompletions")
    private var showIdeCompletions: Boolean = false

    /**
     * The setter writes only on change and, unlike the tool-window toggle below, publishes nothing
     * on SETTINGS_TOPIC.
     */
    fun isShowIdeCompletions(): Boolean = showIdeCompletions

    fun setShowIdeCompletions(showIdeCompletions: Boolean) {
        if (this.showIdeCompletions != showIdeCompletions) {
            this.showIdeCompletions = showIdeCompletions
        }
    }

    @OptionTag("enableCompletionsToolWindow")
    private var enableCompletionsToolWindow = true

    fun isCompletionsToolWindowEnabled(): Boolean = enableCompletionsToolWindow

    /**
     * The field is updated before publishing; syncPublisher calls listeners on the calling thread,
     * so they already read the new value. Calling with the current value sends no event.
     */
    fun setEnableCompletionsToolWindow(enableCompletionsToolWindow: Boolean) {
        if (this.enableCompletionsToolWindow != enableCompletionsToolWindow) {
            this.enableCompletionsToolWindow = enableCompletionsToolWindow
            ApplicationManager.getApplication().messageBus.syncPublisher(SETTINGS_TOPIC).onSettingsChanged(SettingKey.ENABLE_COMPLETIONS_TOOL_WINDOW)
        }
    }

    @OptionTag("enableScreenReader")
    @JvmField
    var enableScreenReader = false

    fun isScreenReaderEnabled(): Boolean = enableScreenReader

    /**
     * Writes only on change and publishes no event.
     */
    fun setScreenReaderEnabled(enableScreenReader: Boolean) {
        if (this.enableScreenReader != enableScreenReader) {
            this.enableScreenReader = enableScreenReader
        }
    }

    @OptionTag("checkForUpdate")
    @JvmField
    var checkForUpdate = true

    /** The release channel the General page shows; null until the user picks one. */
    @OptionTag("updateChannel")
    @JvmField
    var updateChannel: UpdateChannel? = null

    @OptionTag("kerberosServicePrincipal")
    @JvmField
    var kerberosServicePrincipal: String? = ""

    @OptionTag("authenticationProvider")
    @JvmField
    var authenticationProvider: String? = ""

    @OptionTag("preferredAccount")
    @JvmField
    var preferredAccount: String? = ""

    @OptionTag("preferDeviceCodeFlow")
    @JvmField
    var preferDeviceCodeFlow: Boolean = false

    @OptionTag("fetchStrategy")
    @JvmField
    var fetchStrategy: FetchStrategy? = FetchStrategy.Auto

    /**
     * Computed when the object is built, clone's fresh instance included, by passing the JVM
     * default locale's display language through CopilotChatLocale.getLocaleByDisplayLanguage and
     * storing the displayLanguage of the result.
     */
    @OptionTag("chatNaturalLanguage")
    @JvmField
    var chatNaturalLanguage: String = Locale.getDefault().displayLanguage.let {
        CopilotChatLocale.getLocaleByDisplayLanguage(it).displayLanguage
    }

    @OptionTag("selectedCompletionModel")
    @JvmField
    var selectedCompletionModel: String = ""

    @OptionTag("enableAutoScrollToBottom")
    @JvmField
    var enableAutoScrollToBottom = true

    @OptionTag("diffMode")
    @JvmField
    var diffMode = DiffMode.INLINE

    @OptionTag("toolConfirmAutoApprove")
    @JvmField
    var toolConfirmAutoApprove: Boolean = false

    @OptionTag("trustToolAnnotations")
    @JvmField
    var trustToolAnnotations: Boolean = false

    @OptionTag("enableSkills")
    @JvmField
    var enableSkills: Boolean = false

    @OptionTag("maxToolCallingLoop")
    @JvmField
    var maxToolCallingLoop: Int = 25

    @OptionTag("anthropicThinkingBudgetToken")
    @JvmField
    var anthropicThinkingBudgetToken: Int = 1024

    @OptionTag("autoAcceptDelay")
    @JvmField
    var autoAcceptDelay: Int = 0

    @OptionTag("autoCompress")
    @JvmField
    var autoCompress = true

    @OptionTag("useAgentsMdFile")
    @JvmField
    var useAgentsMdFile = true

    @OptionTag("useNestedAgentsMdFiles")
    @JvmField
    var useNestedAgentsMdFiles: Boolean = false

    @OptionTag("useClaudeMdFile")
    @JvmField
    var useClaudeMdFile = true

    @OptionTag("useNestedClaudeMdFiles")
    @JvmField
    var useNestedClaudeMdFiles: Boolean = false

    /**
     * Starts at 0, so state with no stored version gets the default merge on its first
     * terminal-rule read.
     */
    @OptionTag("terminalRulesVersion")
    private var terminalRulesVersion: Int = 0

    /**
     * Seeded with every default rule at construction, which is why clone has to clear it before
     * copying.
     */
    @XCollection(propertyElementName = "terminalAutoApprove", elementTypes = [String::class, Boolean::class], style = XCollection.Style.v2)
    private val terminalAutoApprove = mutableMapOf<String, Boolean>().apply { putAll(DEFAULT_TERMINAL_RULES) }

    /**
     * Each default rule is rebuilt as a new FileSafetyRule, so editing this list or its rules
     * leaves DEFAULT_EDIT_AUTO_APPROVE_RULES untouched.
     */
    @XCollection(propertyElementName = "editAutoApprove", style = XCollection.Style.v2)
    private val editAutoApprove = DEFAULT_EDIT_AUTO_APPROVE_RULES.map { FileSafetyRule(it.pattern, it.isAutoApprove, it.description) }.toMutableList()

    // HTTP Proxy
    @OptionTag("customHttpProxyEnabled")
    @JvmField
    var customHttpProxyEnabled: Boolean = false

    @OptionTag("customHttpProxyHost")
    @JvmField
    var customHttpProxyHost: String = ""

    @OptionTag("customHttpProxyPort")
    @JvmField
    var customHttpProxyPort: Int = 0

    @OptionTag("customHttpProxyAuthEnabled")
    @JvmField
    var customHttpProxyAuthEnabled: Boolean = false

    @OptionTag("customHttpProxyLogin")
    @JvmField
    var customHttpProxyLogin: String = ""

    @OptionTag("customHttpProxyPassword")
    @JvmField
    var customHttpProxyPassword: String = ""

    // MCP Registry
    @OptionTag("mcpRegistryUrl")
    @JvmField
    var mcpRegistryUrl: String = "https://api.mcp.github.com"

    // MCP Sampling
    @XCollection(propertyElementName = "mcpSamplingAllowedModels", elementTypes = [String::class], style = XCollection.Style.v2)
    val mcpSamplingAllowedModels: MutableList<String> = mutableListOf()

    // MCP Auto-Approval
    // Keys: "serverName" (server-level) or "serverName::toolName" (tool-level)
    @XCollection(propertyElementName = "mcpAutoApprovedServers", elementTypes = [String::class], style = XCollection.Style.v2)
    private val mcpAutoApprovedServers = mutableSetOf<String>()

    /**
     * Holds keys built by mcpToolKey; parseMcpToolKey and clearMcpServerApprovals read them as a
     * server part and a tool part joined by "::".
     */
    @XCollection(propertyElementName = "mcpAutoApprovedTools", elementTypes = [String::class], style = XCollection.Style.v2)
    private val mcpAutoApprovedTools = mutableSetOf<String>()

    // Agent configuration toggles
    @OptionTag("enableSubAgent")
    private var enableSubAgent: Boolean = true

    fun isSubAgentEnabled(): Boolean = enableSubAgent

    /**
     * Like the other agent toggles below, it writes and publishes its own SettingKey only when the
     * value actually changes, so re-applying an unchanged form sends no event.
     */
    fun setEnableSubAgent(enableSubAgent: Boolean) {
        if (this.enableSubAgent != enableSubAgent) {
            this.enableSubAgent = enableSubAgent
            ApplicationManager.getApplication().messageBus.syncPublisher(SETTINGS_TOPIC).onSettingsChanged(SettingKey.ENABLE_SUBAGENT)
        }
    }

    @OptionTag("enableAutoModel")
    private var enableAutoModel: Boolean = true

    fun isAutoModelEnabledBySettings(): Boolean = enableAutoModel

    fun setEnableAutoModel(enableAutoModel: Boolean) {
        if (this.enableAutoModel != enableAutoModel) {
            this.enableAutoModel = enableAutoModel
            ApplicationManager.getApplication().messageBus.syncPublisher(SETTINGS_TOPIC).onSettingsChanged(SettingKey.ENABLE_AUTO_MODEL)
        }
    }

    @OptionTag("enableAgentMode")
    private var enableAgentMode: Boolean = true

    fun isAgentModeEnabled(): Boolean = enableAgentMode

    fun setEnableAgentMode(enableAgentMode: Boolean) {
        if (this.enableAgentMode != enableAgentMode) {
            this.enableAgentMode = enableAgentMode
            ApplicationManager.getApplication().messageBus.syncPublisher(SETTINGS_TOPIC).onSettingsChanged(SettingKey.ENABLE_AGENT_MODE)
        }
    }

    @OptionTag("enableCodingAgent")
    private var enableCodingAgent: Boolean = true

    fun isCodingAgentEnabled(): Boolean = enableCodingAgent

    fun setEnableCodingAgent(enableCodingAgent: Boolean) {
        if (this.enableCodingAgent != enableCodingAgent) {
            this.enableCodingAgent = enableCodingAgent
            ApplicationManager.getApplication().messageBus.syncPublisher(SETTINGS_TOPIC).onSettingsChanged(SettingKey.ENABLE_CODING_AGENT)
        }
    }

    @OptionTag("enableCustomAgent")
    private var enableCustomAgent: Boolean = true

    fun isCustomAgentEnabled(): Boolean = enableCustomAgent

    fun setEnableCustomAgent(enableCustomAgent: Boolean) {
        if (this.enableCustomAgent != enableCustomAgent) {
            this.enableCustomAgent = enableCustomAgent
            ApplicationManager.getApplication().messageBus.syncPublisher(SETTINGS_TOPIC).onSettingsChanged(SettingKey.ENABLE_CUSTOM_AGENT)
        }
    }

    @OptionTag("enableCodeReview")
    private var enableCodeReview: Boolean = true

    fun isCodeReviewEnabled(): Boolean = enableCodeReview

    fun setEnableCodeReview(enableCodeReview: Boolean) {
        if (this.enableCodeReview != enableCodeReview) {
            this.enableCodeReview = enableCodeReview
            ApplicationManager.getApplication().messageBus.syncPublisher(SETTINGS_TOPIC).onSettingsChanged(SettingKey.ENABLE_CODE_REVIEW)
        }
    }

    @OptionTag("enableTelemetry")
    @JvmField
    var enableTelemetry: Boolean = true

    /**
     * Server names are trimmed and lowercased on every check, approve, revoke and clear, so "
     * GitHub " and "github" name the same entry. Transient keeps these methods from being treated
     * as serialized properties.
     */
    @Transient
    fun isMcpServerApproved(serverName: String): Boolean = serverName.trim().lowercase() in mcpAutoApprovedServers
    @Transient
    fun isMcpToolIndividuallyApproved(serverName: String, toolName: String): Boolean = mcpToolKey(serverName, toolName) in mcpAutoApprovedTools
    @Transient
    fun approveMcpServer(serverName: String) { mcpAutoApprovedServers.add(serverName.trim().lowercase()) }
    @Transient
    fun revokeMcpServer(serverName: String) { mcpAutoApprovedServers.remove(serverName.trim().lowercase()) }
    @Transient
    fun approveMcpTool(serverName: String, toolName: String) { mcpAutoApprovedTools.add(mcpToolKey(serverName, toolName)) }
    @Transient
    fun revokeMcpTool(serverName: String, toolName: String) { mcpAutoApprovedTools.remove(mcpToolKey(serverName, toolName)) }
    /**
     * Returns a snapshot; changing it does not touch the stored set.
     */
    @Transient
    fun getMcpApprovedServers(): Set<String> = mcpAutoApprovedServers.toSet()
    @Transient
    fun getMcpApprovedToolsForServer(serverName: String): Set<String> {
        // Normalizes only the argument. Stored keys whose server part is not lowercased and
        // trimmed never match here.
        val normalizedServer = serverName.trim().lowercase()
        // Keys without "::" are dropped by mapNotNull. Example: "github::search" and
        // "github::list" give {"search", "list"} for " GitHub ".
        return mcpAutoApprovedTools.mapNotNull { parseMcpToolKey(it) }
            .filter { it.first == normalizedServer }.map { it.second }.toSet()
    }
    @Transient
    fun clearMcpServerApprovals(serverName: String) {
        // Example: " GitHub " becomes "github", which removes the server entry "github" and every
        // tool key starting with "github::", such as "github::search".
        val normalizedServer = serverName.trim().lowercase()
        mcpAutoApprovedServers.remove(normalizedServer)
        mcpAutoApprovedTools.removeIf { it.startsWith("$normalizedServer::") }
    }
    @Transient
    fun clearAllMcpApprovals() { mcpAutoApprovedServers.clear(); mcpAutoApprovedTools.clear() }

    /**
     * Splits at the first "::" only, so "github::search::v2" gives ("github", "search::v2"), and
     * "github" with no separator gives null.
     */
    private fun parseMcpToolKey(key: String): Pair<String, String>? {
        val parts = key.split("::", limit = 2)
        return if (parts.size == 2) parts[0] to parts[1] else null
    }

    @Transient
    fun getTerminalAutoApproveRules(): Map<String, Boolean> {
        migrateTerminalRulesIfNeeded()
        return LinkedHashMap(terminalAutoApprove)
    }

    /**
     * Leaves terminalRulesVersion as it is, so if the migration has not run yet, the next get
     * re-adds any default keys missing from rules.
     */
    @Transient
    fun setTerminalAutoApproveRules(rules: Map<String, Boolean>) {
        terminalAutoApprove.clear()
        terminalAutoApprove.putAll(rules)
    }

    /**
     * Rules with blank patterns are filtered out, and a new list is returned.
     */
    @Transient
    fun getEditAutoApproveRules(): List<FileSafetyRule> = ArrayList(editAutoApprove.filter { it.pattern.isNotBlank() })

    @Transient
    fun setEditAutoApproveRules(rules: List<FileSafetyRule>) {
        editAutoApprove.clear()
        editAutoApprove.addAll(rules.filter { it.pattern.isNotBlank() })
    }

    /**
     * A blank pattern is ignored. An existing rule with the same pattern is removed first, so the
     * new rule replaces it and moves to the end of the list.
     */
    @Transient
    fun addEditAutoApproveRule(pattern: String, autoApprove: Boolean, description: String = "") {
        if (pattern.isBlank()) return
        val newRule = FileSafetyRule(pattern, autoApprove, description)
        editAutoApprove.removeIf { it.pattern == pattern }
        editAutoApprove.add(newRule)
    }

    @Transient
    fun removeEditAutoApproveRule(pattern: String) {
        editAutoApprove.removeIf { it.pattern == pattern }
    }

    /**
     * Adds only missing keys and keeps the user's values. Example: version 0 with {"ls": true,
     * "rm": true} keeps "rm" true, adds the other defaults as false and sets the version to 1, so
     * a default the user deletes later stays deleted.
     */
    private fun migrateTerminalRulesIfNeeded() {
        if (terminalRulesVersion < CURRENT_TERMINAL_RULES_VERSION) {
            DEFAULT_TERMINAL_RULES.forEach { (rule, defaultValue) ->
                if (!terminalAutoApprove.containsKey(rule)) terminalAutoApprove[rule] = defaultValue
            }
            terminalRulesVersion = CURRENT_TERMINAL_RULES_VERSION
        }
    }

    /**
     * Scalars are copied by assignment. Collections are refilled in the new instance so that
     * editing either copy leaves the other unchanged.
     */
    fun clone(): CopilotApplicationState = CopilotApplicationState().also { other ->
        other.signinNotificationShown = signinNotificationShown
        other.enableCompletions = enableCompletions
        other.enableNextEditSuggestions = enableNextEditSuggestions
        other.inlineChatGutterIcon = inlineChatGutterIcon
        other.disabledLanguageIds.addAll(disabledLanguageIds)
        other.languageAllowList.putAll(languageAllowList)
        other.isLanguageAllowListReadOnly = isLanguageAllowListReadOnly
        other.inlayTextColor = inlayTextColor
        other.showIdeCompletions = showIdeCompletions
        other.enableCompletionsToolWindow = enableCompletionsToolWindow
        other.enableScreenReader = enableScreenReader
        other.checkForUpdate = checkForUpdate
        other.updateChannel = updateChannel
        other.kerberosServicePrincipal = kerberosServicePrincipal
        other.authenticationProvider = authenticationProvider
        other.preferredAccount = preferredAccount
        other.preferDeviceCodeFlow = preferDeviceCodeFlow
        other.fetchStrategy = fetchStrategy
        other.chatNaturalLanguage = chatNaturalLanguage
        other.selectedCompletionModel = selectedCompletionModel
        other.enableAutoScrollToBottom = enableAutoScrollToBottom
        other.diffMode = diffMode
        other.toolConfirmAutoApprove = toolConfirmAutoApprove
        other.trustToolAnnotations = trustToolAnnotations
        other.enableSkills = enableSkills
        other.maxToolCallingLoop = maxToolCallingLoop
        other.anthropicThinkingBudgetToken = anthropicThinkingBudgetToken
        other.autoAcceptDelay = autoAcceptDelay
        other.autoCompress = autoCompress
        other.useAgentsMdFile = useAgentsMdFile
        other.useNestedAgentsMdFiles = useNestedAgentsMdFiles
        other.useClaudeMdFile = useClaudeMdFile
        other.useNestedClaudeMdFiles = useNestedClaudeMdFiles
        // Copying the version stops the copy from running the default merge again when this
        // instance has already done it.
        other.terminalRulesVersion = terminalRulesVersion
        // The clear is needed because the new instance starts with all defaults; without it, a
        // default key removed here would come back in the copy.
        other.terminalAutoApprove.clear(); other.terminalAutoApprove.putAll(terminalAutoApprove)
        // Same reason: the fresh instance already holds its default edit rule. Each rule is
        // rebuilt, and a null description becomes "".
        other.editAutoApprove.clear()
        other.editAutoApprove.addAll(editAutoApprove.map { FileSafetyRule(it.pattern, it.isAutoApprove, it.description ?: "") })
        other.customHttpProxyEnabled = customHttpProxyEnabled
        other.customHttpProxyHost = customHttpProxyHost
        other.customHttpProxyPort = customHttpProxyPort
        other.customHttpProxyAuthEnabled = customHttpProxyAuthEnabled
        other.customHttpProxyLogin = customHttpProxyLogin
        other.customHttpProxyPassword = customHttpProxyPassword
        other.mcpRegistryUrl = mcpRegistryUrl
        // The remaining collections are cleared and refilled in the same way, so no set or list is
        // shared between the two instances.
        other.mcpSamplingAllowedModels.clear(); other.mcpSamplingAllowedModels.addAll(mcpSamplingAllowedModels)
        other.mcpAutoApprovedServers.clear(); other.mcpAutoApprovedServers.addAll(mcpAutoApprovedServers)
        other.mcpAutoApprovedTools.clear(); other.mcpAutoApprovedTools.addAll(mcpAutoApprovedTools)
        other.enableSubAgent = enableSubAgent
        other.enableAutoModel = enableAutoModel
        other.enableAgentMode = enableAgentMode
        other.enableCodingAgent = enableCodingAgent
        other.enableCustomAgent = enableCustomAgent
        other.enableCodeReview = enableCodeReview
        other.enableTelemetry = enableTelemetry
    }
}
