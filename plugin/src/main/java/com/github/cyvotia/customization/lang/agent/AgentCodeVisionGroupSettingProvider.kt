/*
 * Supplies the Code Vision settings entry for the agent lens group, keyed by the agent provider's
 * GROUP_ID and NAME. It keeps the platform's default settings model but wraps it so that the
 * preview shows a sample agent file.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupDefaultSettingModel
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingModel
import com.intellij.codeInsight.codeVision.settings.CodeVisionGroupSettingProvider
import com.intellij.lang.Language

class AgentCodeVisionGroupSettingProvider : CodeVisionGroupSettingProvider {
    override val groupId: String = AgentCodeVisionProvider.GROUP_ID
    override val groupName: String = AgentCodeVisionProvider.NAME
    override val description: String = "Display inline hints for Copilot Agent customization.\n" +
            "- Configure available tools for the agent."

    /**
     * The default model from super supplies the name, id, description and enabled state, which the
     * wrapper copies. The providers list is passed through unchanged.
     */
    override fun createSettingsModel(isEnabled: Boolean, providers: List<CodeVisionProvider<*>>): CodeVisionGroupSettingModel {
        val model = super.createSettingsModel(isEnabled, providers)
        return OverridePreviewText(model, providers)
    }

    /**
     * The preview language is looked up by the ID "Markdown". findLanguageByID returns null when
     * no language with that ID is registered.
     */
    private class OverridePreviewText(private val underlying: CodeVisionGroupSettingModel, providers: List<CodeVisionProvider<*>>)
        : CodeVisionGroupDefaultSettingModel(
            underlying.name,
            underlying.id,
            underlying.description,
            Language.findLanguageByID("Markdown"),
            underlying.isEnabled,
            providers
        ) {
        /**
         * The sample front matter contains a tools key, which is the key the provider attaches its
         * lens to. trimIndent removes the shared indentation, so the --- markers start at column
         * zero.
         */
        override val previewText: String = """
        ---
        description: 'Description of the custom chat mode.'
        tools: []
        ---
        Define the purpose of this chat mode and how AI should behave: response style, available tools, focus areas, and any mode-specific instructions or constraints.
        """.trimIndent()

    }

}
