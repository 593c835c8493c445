/*
 * Builds the Copilot Chat settings page and keeps its values in sync with the application-wide
 * Copilot settings. The class keeps a private copy of each setting in fields. `reset` loads those
 * fields from `CopilotApplicationSettings`, the panel's controls read and write the fields,
 * `isModified` compares them with the stored values, and `apply` writes them back. The terminal
 * and edit auto-approve lists live in two helper sections that follow the same reset, isModified
 * and apply steps. After `apply`, settings the language server depends on are pushed to it through
 * `LSPManager`, and the sign-in status is refreshed.
 */
package com.github.cyvotia.settings.chat

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.diff.DiffMode
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.mstelemetry.MsTelemetryService
import com.github.cyvotia.policy.CopilotPolicyState
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.settings.SignedInConfigurableHelper
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.titledSeparator
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.preferredSize
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.integerField
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.cell
import com.intellij.icons.AllIcons
import com.intellij.openapi.options.Configurable

import java.awt.Cursor

import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Works as an IDE settings page. The platform calls `createComponent` once to get the UI, then
 * `isModified`, `apply` and `reset` as the user edits, saves or reverts. All of these work on the
 * same private fields, so the UI never writes to the stored settings directly.
 */
class ChatConfigurable : Configurable {

    /**
     * Holds the user-visible strings for the page. The `val` entries come from `CopilotBundleEx`,
     * so they are looked up at runtime. The `const val` entries are fixed English text built into
     * the class.
     */
    object Text {
        val ENABLE_AUTO_SCROLL_TO_BOTTOM_LABEL =
            CopilotBundleEx.ApplicationConfigurable.enableAutoScrollToBottomLabel
        val NATURAL_LANGUAGE_LABEL =
            CopilotBundleEx.ApplicationConfigurable.copilotChatNaturalLanguageLabel
        val NATURAL_LANGUAGE_INFORMATION =
            CopilotBundleEx.ApplicationConfigurable.copilotChatNaturalLanguageInformation

        const val GENERAL_GROUP = "General"
        const val AGENT_GROUP = "Agent"
        const val AUTO_APPROVE_GROUP = "Auto Approve"
        const val ENABLE_AGENT_MODE_LABEL = "Enable Agent mode"
        const val ENABLE_AGENT_MODE_DESCRIPTION =
            "Controls whether Agent mode is available in the chat mode selector. Agent Max Requests controls the maximum number of requests to allow Copilot to use per-turn in agent mode."
        const val ENABLE_CODING_AGENT_LABEL = "Enable Coding Agent"
        const val ENABLE_CODING_AGENT_DESCRIPTION =
            "Controls whether Coding Agent features are available. When disabled, Coding Agent buttons and tool windows will be hidden."
        const val ENABLE_SKILLS_LABEL = "Enable Skills"
        const val ENABLE_SKILLS_DESCRIPTION =
            "Controls whether agent skills can be used to enrich chat context."
        const val ENABLE_SKILLS_DISABLED_PREVIEW =
            "This setting is controlled by your organization's policy. Contact your administrator to enable it."
        const val ENABLE_CUSTOM_AGENT_LABEL = "Enable Custom Agent"
        const val ENABLE_CUSTOM_AGENT_DESCRIPTION =
            "Controls whether Custom Agent modes are available in the chat mode selector. When disabled, custom agent modes will be grayed out."
        const val ENABLE_CODE_REVIEW_LABEL = "Enable Code Review"
        const val ENABLE_CODE_REVIEW_DESCRIPTION =
            "Controls whether Code Review features are available. When disabled, Code Review actions and buttons will be hidden."
        const val ENABLE_SUBAGENT_LABEL = "Enable Subagent"
        const val ENABLE_SUBAGENT_DESCRIPTION =
            "Allows Copilot agent mode to call custom agents as subagent. Requires IDE restart to take effect."
        const val ENABLE_SUBAGENT_DISABLED_BY_ADMIN =
            "This setting is controlled by your organization's policy. Contact your administrator to enable it."
        const val DIFF_VIEW_MODE_LABEL = "Diff View Mode"
        const val TOOL_CONFIRM_AUTO_APPROVE_LABEL = "Auto-approve"
        const val TRUST_TOOL_ANNOTATIONS_LABEL = "Trust MCP Tool Annotations"
        const val TRUST_TOOL_ANNOTATIONS_DESCRIPTION =
            "If enabled, Copilot will use tool annotations to decide whether to automatically approve readonly MCP tool calls."
        const val TOOL_CONFIRM_AUTO_APPROVE_DESCRIPTION =
            "Controls whether tool use should be automatically approved."
        const val MAX_TOOL_CALLING_LOOP_LABEL = "Agent Max Requests"
        const val AUTO_ACCEPT_DELAY_LABEL = "Auto-accept Delay"
        const val AUTO_ACCEPT_DELAY_DESCRIPTION =
            "Delay after which changes made by chat are automatically accepted. Values are in seconds, 0 means disabled and 100 seconds is the maximum."
        const val TERMINAL_AUTO_APPROVE_LABEL = "Terminal Auto-approve"
        const val TERMINAL_AUTO_APPROVE_DESCRIPTION =
            "A list of commands or regular expressions that control whether the run in terminal tool commands require explicit approval. This overrides the general Auto‑approve setting and matches only the start of a command. Wrap it in / and optionally add flags such as i for case‑insensitive matching."
        const val TERMINAL_AUTO_APPROVE_DESCRIPTION_SHORT =
            "Controls whether chat-initiated terminal commands are automatically approved. Set to true to auto-approve matching commands; set to false to always require explicit approval."
        const val EDIT_AUTO_APPROVE_LABEL = "Edits Auto-approve"
        const val EDIT_AUTO_APPROVE_DESCRIPTION =
            "Controls whether chat edits are auto‑approved; by default all edits are approved except those that may cause side effects (e.g., **/.idea/**/*). The Auto‑approve toggle and the last matching pattern determine behavior. Glob patterns match literally, and default rules are read‑only."
        const val EDIT_AUTO_APPROVE_DESCRIPTION_SHORT =
            "Controls whether file edits generated by Copilot are approved automatically. Set to true to auto-approve edits to matching files; set to false to always require explicit approval."

        val INLINE_GUTTER_ICON_LABEL = CopilotBundleEx.InlineChat.gutterIconConfigurationLabel
    }

    /**
     * Starting values only. The `init` block below calls `reset`, which overwrites every field
     * with the stored setting before any UI is built.
     */
    private var isAutoScrollToBottomEnabled = true
    private var chatNaturalLanguage = ""
    private var inlineGutterIconEnabled = true
    private var diffMode: DiffMode = DiffMode.INLINE
    private var toolConfirmAutoApprove: Boolean = false
    private var trustToolAnnotations: Boolean = false
    private var enableSkills: Boolean = false
    private var maxToolCallingLoop = 25
    private var autoAcceptDelay = 0
    private var enableSubAgent: Boolean = true
    private var enableAgentMode: Boolean = true
    private var enableCodingAgent: Boolean = true
    private var enableCustomAgent: Boolean = true
    private var enableCodeReview: Boolean = true
    /**
     * Hold the subagent checkbox and its description component. Both are assigned inside
     * `applyToComponent` while `createMainPanel` builds the agent group.
     */
    private var subAgentCheckBox: JCheckBox? = null
    private var subAgentDescriptionLabel: JComponent? = null
    /**
     * Each section owns its own editable state and UI. This class only hands them the settings
     * object in `reset`, `isModified` and `apply`, and places `getComponent()` in the auto-approve
     * group.
     */
    private val terminalSection = TerminalAutoApproveSection()
    private val editSection = EditAutoApproveSection()

    /**
     * Runs `reset` at construction so the fields hold the stored values before `createMainPanel`
     * binds controls to them. Without it, the controls would start from the defaults above and
     * `isModified` would report differences immediately.
     */
    init { reset() }

    override fun getDisplayName() =
        CopilotBundleEx.ChatConfigurable.displayName

    /**
     * Places the whole chat panel inside the sign-in check from `SignedInConfigurableHelper`, so
     * that helper decides what is shown for the current sign-in state.
     */
    override fun createComponent(): JComponent {
        return SignedInConfigurableHelper.wrapWithSignInCheck(createMainPanel())
    }

    /**
     * Lays out three areas with the panel DSL: a General section, an Agent group and an Auto
     * Approve group. Controls get a reference to a field such as `::autoAcceptDelay` or update a
     * field in a listener. That is how user input reaches the fields later read by `isModified`
     * and `apply`.
     */
    private fun createMainPanel(): JComponent {
        return panelBuilder {
            row { titledSeparator(Text.GENERAL_GROUP) { noGaps() } }
            indent {
                row {
                    label(Text.NATURAL_LANGUAGE_LABEL) { gaps { medium { top() } } }
                    dropdown(CopilotChatLocale.getLocaleNames()) {
                        gaps { medium { left() } }
                        // Picks the selected entry by mapping the stored language through
                        // `getLocaleByDisplayLanguage`, so the shown entry is the display name
                        // that method returns for the current value.
                        applyToComponent {
                            selectedItem =
                                CopilotChatLocale.getLocaleByDisplayLanguage(
                                    chatNaturalLanguage
                                ).displayLanguage
                            // A null selection becomes an empty string through `orEmpty`, so
                            // `chatNaturalLanguage` is never null.
                            onChange { chatNaturalLanguage = it.selectedItem?.toString().orEmpty() }
                        }
                    }
                }
                row { description(Text.NATURAL_LANGUAGE_INFORMATION) { gaps { small { top() } } } }

                row {
                    label(Text.DIFF_VIEW_MODE_LABEL) {
                        gaps { large { top() } }
                    }
                    // The two display strings stand in for the two `DiffMode` values. The same
                    // literals appear in the `when` and in the listener, so renaming one means
                    // changing all three places.
                    dropdown(listOf("Copilot (Modern Inline)", "Classic (Built-in)")) {
                        gaps { medium { left() } }
                        applyToComponent {
                            // Has one branch per `DiffMode` value (`INLINE`, `BUILT_IN`) with no
                            // `else`, so adding a new mode makes this stop compiling until it gets
                            // a label.
                            selectedItem = when (diffMode) {
                                DiffMode.INLINE -> "Copilot (Modern Inline)"
                                DiffMode.BUILT_IN -> "Classic (Built-in)"
                            }
                            // Every selection other than the modern inline label maps to
                            // `BUILT_IN`. For example, choosing "Classic (Built-in)" sets
                            // `diffMode` to `DiffMode.BUILT_IN`.
                            addActionListener {
                                diffMode = if (this.selectedItem == "Copilot (Modern Inline)") {
                                    DiffMode.INLINE
                                } else {
                                    DiffMode.BUILT_IN
                                }
                            }
                        }
                    }
                }

                row(Text.AUTO_ACCEPT_DELAY_LABEL) {
                    // The bounds 0 and 100 match the range given in
                    // `AUTO_ACCEPT_DELAY_DESCRIPTION`.
                    integerField(0, 100, ::autoAcceptDelay) { gaps { large { top() } } }
                }

                row { description(Text.AUTO_ACCEPT_DELAY_DESCRIPTION) { gaps { small { top() } } } }

                row { checkBox(Text.ENABLE_AUTO_SCROLL_TO_BOTTOM_LABEL, ::isAutoScrollToBottomEnabled) { gaps { large { top() } } } }

                // Evaluated once, when the panel is built, using a new
                // `CachingInlineChatStatusService`. If it returns false, the gutter icon row is
                // left out, but `inlineGutterIconEnabled` is still compared in `isModified` and
                // written in `apply`.
                if (CachingInlineChatStatusService().isGloballyEnabled()) {
                    row {
                        checkBox(Text.INLINE_GUTTER_ICON_LABEL, ::inlineGutterIconEnabled) { gaps { large { top() } } }
                    }
                }
            }

            // The agent group and the auto-approve group both set `expanded = true` after being
            // built, so they open expanded.
            collapsibleGroup(Text.AGENT_GROUP) {
                // Declared before both rows so the agent mode row can store its checkbox here and
                // the max requests row can read it. The agent mode row must keep coming first:
                // reading a `lateinit` variable before it is assigned throws.
                lateinit var agentModeCheckBox: JCheckBox
                row {
                    checkBox(Text.ENABLE_AGENT_MODE_LABEL, ::enableAgentMode) {
                        gaps { medium { top() } }
                        applyToComponent { agentModeCheckBox = this }
                    }
                }
                indent {
                    // The integer field is limited to the range 1 to 500 and is bound to
                    // `maxToolCallingLoop`.
                    row(Text.MAX_TOOL_CALLING_LOOP_LABEL) {
                        integerField(1, 500, ::maxToolCallingLoop, 25) {
                            applyToComponent {
                                // The max requests field follows the agent mode checkbox state
                                agentModeCheckBox.addChangeListener {
                                    isEnabled = agentModeCheckBox.isSelected
                                }
                                // Sets the starting enabled state from the field. The change
                                // listener above only reacts to later clicks.
                                isEnabled = enableAgentMode
                            }
                        }
                    }
                }
                row { description(Text.ENABLE_AGENT_MODE_DESCRIPTION) { gaps { small { top() } } } }

                row { checkBox(Text.ENABLE_CUSTOM_AGENT_LABEL, ::enableCustomAgent) { gaps { large { top() } } } }
                row { description(Text.ENABLE_CUSTOM_AGENT_DESCRIPTION) { gaps { small { top() } } } }

                row { checkBox(Text.ENABLE_CODING_AGENT_LABEL, ::enableCodingAgent) { gaps { large { top() } } } }
                row { description(Text.ENABLE_CODING_AGENT_DESCRIPTION) { gaps { small { top() } } } }

                // Subagent setting with IDE restart note
                row {
                    checkBox(Text.ENABLE_SUBAGENT_LABEL, ::enableSubAgent) {
                        gaps { large { top() } }
                        applyToComponent {
                            subAgentCheckBox = this
                            // The checkbox can be toggled only when both the editor preview flag
                            // and the subagent policy are on (see `isSubagentEnabled`). When
                            // disabled, it still shows and keeps the stored `enableSubAgent`
                            // value.
                            isEnabled = isSubagentEnabled()
                        }
                    }
                }
                row {
                    // The description text is chosen once, when the panel is built. If the feature
                    // is unavailable, it shows the administrator-policy text instead of the normal
                    // description.
                    description(getSubAgentDescriptionText()) {
                        gaps { small { top() } }
                        applyToComponent {
                            subAgentDescriptionLabel = this
                        }
                    }
                }

                // Skills setting, available only with editor preview features
                row {
                    checkBox(Text.ENABLE_SKILLS_LABEL, ::enableSkills) {
                        gaps { large { top() } }
                        applyToComponent {
                            // The skills checkbox is gated only by the editor preview flag, unlike
                            // subagent, which also needs the policy.
                            isEnabled = isSkillsFeatureEnabled()
                        }
                    }
                }
                row { description(getSkillsDescriptionText()) { gaps { small { top() } } } }

                row { checkBox(Text.ENABLE_CODE_REVIEW_LABEL, ::enableCodeReview) { gaps { large { top() } } } }
                row { description(Text.ENABLE_CODE_REVIEW_DESCRIPTION) { gaps { small { top() } } } }
            }.expanded = true

            collapsibleGroup(Text.AUTO_APPROVE_GROUP) {
                row {
                    checkBox(Text.TOOL_CONFIRM_AUTO_APPROVE_LABEL, ::toolConfirmAutoApprove) {
                        gaps { medium { top() } }
                    }
                }
                row { description(Text.TOOL_CONFIRM_AUTO_APPROVE_DESCRIPTION) { gaps { small { top() } } } }
                row { checkBox(Text.TRUST_TOOL_ANNOTATIONS_LABEL, ::trustToolAnnotations) { gaps { large { top() } } } }
                row { description(Text.TRUST_TOOL_ANNOTATIONS_DESCRIPTION) { gaps { small { top() } } } }

                row { label(Text.TERMINAL_AUTO_APPROVE_LABEL) {
                    gaps { large { top() } }
                    }
                    // The help icon carries the long terminal description as its tooltip, while
                    // the row below shows the short version inline.
                    cell(createHelpIcon(Text.TERMINAL_AUTO_APPROVE_DESCRIPTION)) {
                        gaps {
                            large { top() }
                            small { left() }
                        }
                    }
                }

                row {
                    description(Text.TERMINAL_AUTO_APPROVE_DESCRIPTION_SHORT) {
                        gaps { small { top() } }
                    } }

                row {
                    // Embeds the terminal section's own component. It fills the row's width and
                    // has a preferred height of 150 so the list has room to show.
                    cell(terminalSection.getComponent()) {
                        gaps { small { top() } }
                        horizontalAlignFill()
                        preferredSize(height = 150)
                    }
                }

                row { label(Text.EDIT_AUTO_APPROVE_LABEL) {
                    gaps { large { top() } }
                    }
                    cell(createHelpIcon(Text.EDIT_AUTO_APPROVE_DESCRIPTION)) {
                        gaps {
                            large { top() }
                            small { left() }
                        }
                    }
                }

                row {
                    description(Text.EDIT_AUTO_APPROVE_DESCRIPTION_SHORT) {
                        gaps { small { top() } }
                    } }

                row {
                    // Same layout as the terminal section: full width with a preferred height of
                    // 150.
                    cell(editSection.getComponent()) {
                        gaps { small { top() } }
                        horizontalAlignFill()
                        preferredSize(height = 150)
                    }
                }
            }.expanded = true
        }
    }

    /**
     * Returns true as soon as any field differs from the stored setting or either section reports
     * a change. The agent, coding agent and custom agent flags are read through methods such as
     * `isAgentModeEnabled()` rather than properties, matching how `reset` reads them.
     */
    override fun isModified(): Boolean {
        val settings = CopilotApplicationSettings.settings()
        return (isAutoScrollToBottomEnabled != settings.enableAutoScrollToBottom) ||
                (chatNaturalLanguage != settings.chatNaturalLanguage) ||
                (inlineGutterIconEnabled != settings.inlineChatGutterIcon) ||
                (diffMode != settings.diffMode) ||
                (toolConfirmAutoApprove != settings.toolConfirmAutoApprove) ||
                (trustToolAnnotations != settings.trustToolAnnotations) ||
                (enableSkills != settings.enableSkills) ||
                (maxToolCallingLoop != settings.maxToolCallingLoop) ||
                (autoAcceptDelay != settings.autoAcceptDelay) ||
                (enableSubAgent != settings.isSubAgentEnabled()) ||
                (enableAgentMode != settings.isAgentModeEnabled()) ||
                (enableCodingAgent != settings.isCodingAgentEnabled()) ||
                (enableCustomAgent != settings.isCustomAgentEnabled()) ||
                (enableCodeReview != settings.isCodeReviewEnabled()) ||
                terminalSection.isModified(settings) ||
                editSection.isModified(settings)
    }

    /**
     * Writes every field to the stored settings and then may notify the language server. The order
     * matters: the notification check and the telemetry both compare the fields with the stored
     * values, so they must run before the writes below make the two equal.
     */
    override fun apply() {
        val settings = CopilotApplicationSettings.settings()
        // Captured before any write, while the stored settings still hold the old values.
        val requiresSettingsNotification = requiresSettingsNotification(settings)
        sendSettingsChangedTelemetry(settings)
        settings.enableAutoScrollToBottom = isAutoScrollToBottomEnabled
        settings.chatNaturalLanguage = chatNaturalLanguage
        settings.inlineChatGutterIcon = inlineGutterIconEnabled
        settings.diffMode = diffMode
        settings.toolConfirmAutoApprove = toolConfirmAutoApprove
        settings.trustToolAnnotations = trustToolAnnotations
        settings.enableSkills = enableSkills
        settings.maxToolCallingLoop = maxToolCallingLoop
        settings.autoAcceptDelay = autoAcceptDelay
        settings.setEnableSubAgent(enableSubAgent)
        // These three flags are written through setter methods, not property assignment, mirroring
        // the getter methods used in `reset` and `isModified`.
        settings.setEnableAgentMode(enableAgentMode)
        settings.setEnableCodingAgent(enableCodingAgent)
        settings.setEnableCustomAgent(enableCustomAgent)
        settings.setEnableCodeReview(enableCodeReview)
        terminalSection.apply(settings)
        editSection.apply(settings)

        // Notifies the agent when the early check found a change in a setting it depends on, or
        // when either section reports a difference from the settings after its own `apply`.
        if (requiresSettingsNotification || terminalSection.isModified(settings) || editSection.isModified(settings)) notifyAgentAboutSettingsChange(settings)
    }

    /**
     * Copies every stored setting into the matching field and lets both sections reload. The IDE
     * calls it to discard unsaved edits, and `init` calls it at construction.
     */
    override fun reset() {
        val settings = CopilotApplicationSettings.settings()
        isAutoScrollToBottomEnabled = settings.enableAutoScrollToBottom
        chatNaturalLanguage = settings.chatNaturalLanguage
        inlineGutterIconEnabled = settings.inlineChatGutterIcon
        diffMode = settings.diffMode
        toolConfirmAutoApprove = settings.toolConfirmAutoApprove
        trustToolAnnotations = settings.trustToolAnnotations
        enableSkills = settings.enableSkills
        maxToolCallingLoop = settings.maxToolCallingLoop
        autoAcceptDelay = settings.autoAcceptDelay
        enableSubAgent = settings.isSubAgentEnabled()
        enableAgentMode = settings.isAgentModeEnabled()
        enableCodingAgent = settings.isCodingAgentEnabled()
        enableCustomAgent = settings.isCustomAgentEnabled()
        enableCodeReview = settings.isCodeReviewEnabled()

        terminalSection.reset(settings)
        editSection.reset(settings)
    }

    /**
     * Builds a "settings.changed" event but sends it only if a tracked field changed. Only
     * `maxToolCallingLoop` is tracked: changing it from 25 to 50 sends one event with property
     * maxToolCallingLoop="50", while changes to any other setting send nothing.
     */
    private fun sendSettingsChangedTelemetry(settings: CopilotApplicationState) {
        var hasChanges = false
        val telemetryBuilder = MsTelemetryService.getInstance().event("settings.changed")

        if (maxToolCallingLoop != settings.maxToolCallingLoop) {
            hasChanges = true
            telemetryBuilder.withProperty("maxToolCallingLoop", maxToolCallingLoop.toString())
        }

        if (hasChanges) telemetryBuilder.track()
    }

    /**
     * Lists the settings whose change is pushed to the language server: language, tool
     * auto-approve, trusting annotations, skills, max requests, auto-accept delay and both
     * sections. Diff mode, auto-scroll, the gutter icon, subagent and the agent, coding agent,
     * custom agent and code review flags are not in this list.
     */
    private fun requiresSettingsNotification(settings: CopilotApplicationState): Boolean {
        return chatNaturalLanguage != settings.chatNaturalLanguage ||
            toolConfirmAutoApprove != settings.toolConfirmAutoApprove ||
            trustToolAnnotations != settings.trustToolAnnotations ||
            enableSkills != settings.enableSkills ||
            maxToolCallingLoop != settings.maxToolCallingLoop ||
            autoAcceptDelay != settings.autoAcceptDelay ||
            terminalSection.isModified(settings) ||
            editSection.isModified(settings)
    }

    /**
     * Builds `EditorSettings` from the settings object after `apply` has written to it, so the
     * server receives the new values, then refreshes the sign-in status.
     */
    private fun notifyAgentAboutSettingsChange(settings: CopilotApplicationState) {
        val agentSettings = EditorSettings.basedOn(settings)
        LSPManager.getInstance().notifyConfigurationChanged(agentSettings)
        refreshCopilotStatus()
    }

    /**
     * Compares the signed-in state before and after `refreshStatus` and broadcasts only when it
     * flips. Going from signed in to signed out sends `NotSignedIn`, going from signed out to
     * signed in sends `Ready`, and no change sends nothing.
     */
    private fun refreshCopilotStatus() {
        val service = GitHubService.getInstance()
        val wasSignedIn = service.isSignedIn
        service.refreshStatus()
        if (wasSignedIn != service.isSignedIn) {
            CopilotStatusService.notifyApplication(if (wasSignedIn) CopilotStatus.NotSignedIn else CopilotStatus.Ready)
        }
    }

    /**
     * Both the editor preview flag and the subagent policy must be true. If either is false, the
     * subagent checkbox is disabled and the policy text is shown.
     */
    private fun isSubagentEnabled(): Boolean {
        return FeatureFlagManager.isEditorPreviewEnabled() && CopilotPolicyState.isSubagentEnabled
    }

    private fun getSubAgentDescriptionText(): String {
        return if (!isSubagentEnabled()) Text.ENABLE_SUBAGENT_DISABLED_BY_ADMIN else Text.ENABLE_SUBAGENT_DESCRIPTION
    }

    private fun isSkillsFeatureEnabled(): Boolean {
        return FeatureFlagManager.isEditorPreviewEnabled()
    }

    /**
     * Chooses the fallback text whenever the editor preview flag is off. Like the subagent text,
     * it is read only once, when the panel is built.
     */
    private fun getSkillsDescriptionText(): String {
        return if (!isSkillsFeatureEnabled()) Text.ENABLE_SKILLS_DISABLED_PREVIEW else Text.ENABLE_SKILLS_DESCRIPTION
    }

    /**
     * Returns a label showing the IDE's context help icon with a hand cursor, and puts the long
     * help text in its tooltip so it appears on hover.
     */
    private fun createHelpIcon(tooltip: String): JLabel {
        return JLabel(AllIcons.General.ContextHelp).apply {
            setToolTipText(tooltip)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
    }

}
