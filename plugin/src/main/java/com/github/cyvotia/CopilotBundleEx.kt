/*
 * Looks up localized UI strings through CopilotBundle, using nested objects that each add a fixed
 * dotted prefix to short keys. Each nested get adds its prefix and passes the key to the get one
 * level up, so deeper objects stack prefixes. For example, Precondition.Panel.Checking.title
 * becomes "copilot.chat.precondition.panel.checking.title". Each val is looked up once, when its
 * object is first accessed, and then kept, so it holds that first result from then on.
 */
package com.github.cyvotia

import org.jetbrains.annotations.PropertyKey

object CopilotBundleEx {
    fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String = CopilotBundle.get(key)
    /**
     * The spread operator passes each element of params as its own argument, not as one array. The
     * nested objects only offer the one-argument form, so messages with placeholders must be
     * fetched here with their full key.
     */
    fun get(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = CopilotBundle.get(key, *params)

    /**
     * Keys sit under "deviceAuth.", so websiteLabel reads "deviceAuth.website.label".
     */
    object DeviceAuth {
        val websiteLabel = get("website.label")
        val codeLabel = get("code.label")
        val copyTooltip = get("copyTooltip")
        val dialogDescription = get("dialog.description")
        // This is qualified as CopilotBundleEx.get because an unqualified get here would resolve
        // to this same function and recurse without end.
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String = CopilotBundleEx.get("deviceAuth.$key")
    }

    /**
     * Keys sit under "applicationConfigurable.". The vals are fetched in declaration order when
     * the object is first touched, and proxyHostEmpty reads
     * "applicationConfigurable.proxyHostEmpty".
     */
    object ApplicationConfigurable {
        val generalGroup = get("general.group")
        val proxyLink = get("proxyLink")
        val advancedGroup = get("advanced.group")

        val copilotChatGroup = get("chat.group")
        val copilotChatNaturalLanguageLabel = get("chat.natural.language.label")
        val copilotChatNaturalLanguageInformation = get("chat.natural.language.information")

        val settingsLink = get("settingLink")
        val signInLink = get("signInLink")
        val ideProxyLink = get("ideProxyLink")

        val editorGroup = get("editor.group")
        val enableCompletionsLabel = get("enableCompletions.label")
        val enableNextEditSuggestionsLabel = get("enableNextEditSuggestions.label")
        val ideCompletionsText = get("ideCompletions.text")
        val enableCompletionsToolWindow = get("ideCompletions.enableToolWindow")
        val enableInlayTextColorLabel = get("enableInlayTextColor.label")
        val enableAutoScrollToBottomLabel = get("enableAutoScrollToBottom.label")
        val inlineCompletionModelLabel = get("inlineCompletionModel.label")
        val inlineCompletionModelLearnMore = get("inlineCompletionModel.learnMore")
        val enableInlayTextColorSettingLink = get("enableInlayTextColor.settingLink")

        val accessibilityGroup = get("accessibility.group")
        val enableScreenReaderLabel = get("enableScreenReader.label")

        val telemetryGroup = get("telemetry.group")
        val enableTelemetryLabel = get("enableTelemetry.label")
        val telemetryDescription = get("telemetry.description")

        val pluginGroup = get("plugin.group")
        val channelLabel = get("channel.label")
        val checkForUpdatesLabel = get("checkForUpdates.label")

        val languagesGroup = get("languages.group")
        val languagesEnabledLabel = get("languages.enabledLabel")

        val networkGroup = get("network.group")
        val kerberosLabel = get("kerberosLabel")
        val manageAccountsLink = get("manageAccountsLink")
        val authProviderLabel = get("authProviderLabel")
        val authProviderDescription = get("authProviderDescription")
        val preferDeviceCodeFlowLabel = get("preferDeviceCodeFlowLabel")
        val preferDeviceCodeFlowDescription = get("preferDeviceCodeFlowDescription")
        val preferredAccountLabel = get("preferredAccountLabel")
        val fetchStrategyLabel = get("fetchStrategyLabel")
        val customHttpProxyLabel = get("customHttpProxyLabel")
        val proxyHostLabel = get("proxyHostLabel")
        val proxyPortLabel = get("proxyPortLabel")
        val proxyAuthLabel = get("proxyAuthLabel")
        val proxyLoginLabel = get("proxyLoginLabel")
        val proxyPasswordLabel = get("proxyPasswordLabel")
        val proxyHostEmpty = get("proxyHostEmpty")
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String = CopilotBundleEx.get("applicationConfigurable.$key")
    }

    /**
     * This object and the later Configurable objects are siblings, not children, of
     * ApplicationConfigurable. Each writes its longer prefix out in full, so displayName here
     * reads "applicationConfigurable.generalConfigurable.displayName".
     */
    object GeneralConfigurable {
        val displayName = get("displayName")
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
            CopilotBundleEx.get("applicationConfigurable.generalConfigurable.$key")
    }

    object CompletionsConfigurable {
        val displayName = get("displayName")
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
            CopilotBundleEx.get("applicationConfigurable.completionsConfigurable.$key")
    }

    /**
     * useNestedClaudeMdFilesLabel, for example, reads
     * "applicationConfigurable.copilotInstructionsConfigurable.useNestedClaudeMdFiles.label".
     */
    object CopilotInstructionsConfigurable {
        val displayName = get("displayName")

        val agentsMdTitle = get("agentsMd.title")
        val useAgentsMdFileLabel = get("useAgentsMdFile.label")
        val useAgentsMdFileDescription = get("useAgentsMdFile.description")
        val useNestedAgentsMdFilesLabel = get("useNestedAgentsMdFiles.label")
        val useNestedAgentsMdFilesDescription = get("useNestedAgentsMdFiles.description")

        val claudeMdTitle = get("claudeMd.title")
        val useClaudeMdFileLabel = get("useClaudeMdFile.label")
        val useClaudeMdFileDescription = get("useClaudeMdFile.description")
        val useNestedClaudeMdFilesLabel = get("useNestedClaudeMdFiles.label")
        val useNestedClaudeMdFilesDescription = get("useNestedClaudeMdFiles.description")

        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
            CopilotBundleEx.get("applicationConfigurable.copilotInstructionsConfigurable.$key")
    }

    object McpConfigurable {
        val displayName = get("displayName")
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
            CopilotBundleEx.get("applicationConfigurable.mcpConfigurable.$key")
    }

    /**
     * The two diff view mode strings resolve to
     * "applicationConfigurable.chatConfigurable.diffViewMode.inline" and
     * "applicationConfigurable.chatConfigurable.diffViewMode.builtIn".
     */
    object ChatConfigurable {
        val displayName = get("displayName")
        val diffViewModeInline = get("diffViewMode.inline")
        val diffViewModeBuiltIn = get("diffViewMode.builtIn")
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
            CopilotBundleEx.get("applicationConfigurable.chatConfigurable.$key")
    }

    object NetworkConfigurable {
        val displayName = get("displayName")
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
            CopilotBundleEx.get("applicationConfigurable.networkConfigurable.$key")
    }

    object KeymapConfigurable {
        val displayName = get("displayName")
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
            CopilotBundleEx.get("applicationConfigurable.keymapConfigurable.$key")
    }

    /**
     * Precondition holds no strings itself. It only supplies the "copilot.chat.precondition."
     * prefix that its four nested objects build on.
     */
    object Precondition {
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String = CopilotBundleEx.get("copilot.chat.precondition.$key")

        /**
         * Panel adds "panel." and is also the parent of Checking. Retrying reads
         * "copilot.chat.precondition.panel.retrying".
         */
        object Panel {
            val retry = get("retry")
            val retrying = get("retrying")
            // This forwards to Precondition.get rather than CopilotBundleEx.get so the
            // precondition prefix stays in the key; skipping that level would drop it.
            fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
                Precondition.get("panel.$key")

            object Checking {
                val title = get("title")
                val description = get("description")

                // This is three levels deep: "checking.description" becomes
                // "panel.checking.description", then
                // "copilot.chat.precondition.panel.checking.description".
                fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
                    Panel.get("checking.$key")
            }
        }

        object ChatEnabled {
            val title = get("title")
            val descriptionLine1 = get("description.line1")
            val descriptionLine2 = get("description.line2")
            val descriptionLine3 = get("description.line3")
            val linkText = get("linkText")

            fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
                Precondition.get("chatEnabled.$key")
        }

        /**
         * The key segment here is "reachability.", not the object name, so unreachable reads
         * "copilot.chat.precondition.reachability.unreachable".
         */
        object ChatReachable {
            val title = get("title")
            val unreachable = get("unreachable")
            val linkText = get("linkText")

            fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
                Precondition.get("reachability.$key")
        }

        /**
         * Token.authorize and Chat.RemoteAgent.authorize share a suffix but resolve to different
         * keys. They are "copilot.chat.precondition.token.authorize" and
         * "copilot.chat.remote.agent.authorize".
         */
        object Token {
            val title = get("title")
            val description = get("description")
            val authorize = get("authorize")

            fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
                Precondition.get("token.$key")
        }
    }

    /**
     * Chat has one string of its own, error, read from "copilot.chat.error". Its two nested
     * objects extend the same "copilot.chat." prefix.
     */
    object Chat {
        val error = get("error")
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String = CopilotBundleEx.get("copilot.chat.$key")
        object Tooltip {
            val header = get("header")
            val inlineDiffableResponseText = get("inline.diffable.response.text")
            fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
                Chat.get("tooltip.$key")
        }

        /**
         * The auth strings go one level deeper, so authTitle reads
         * "copilot.chat.remote.agent.auth.title".
         */
        object RemoteAgent {
            val authTitle = get("auth.title")
            val authDescription = get("auth.description")
            val authInstructions = get("auth.instructions")
            val authorize = get("authorize")
            val resend = get("resend")

            fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String =
                Chat.get("remote.agent.$key")
        }
    }

    /**
     * InlineChat is a sibling of Chat and writes the whole "copilot.chat.inline." prefix itself
     * instead of going through Chat.get. gutterIconConfigurationLabel reads
     * "copilot.chat.inline.configuration.label.gutter.icon".
     */
    object InlineChat {
        val intentionText = get("intention.text")
        val intentionActionText = get("intention.action.text")
        val gutterIconConfigurationLabel = get("configuration.label.gutter.icon")
        fun get(@PropertyKey(resourceBundle = BUNDLE) key: String): String = CopilotBundleEx.get("copilot.chat.inline.$key")
    }
}
