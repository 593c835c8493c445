/*
 * Adds a clickable "Configure Tools…" Code Vision lens on the tools key in an agent file's YAML
 * front matter. An editor qualifies if it is the settings preview, which preparePreview flags, or
 * if its file URI matches a chat mode known to ChatModeService. A click runs on the plugin
 * coroutine scope. It refreshes the chat modes, resolves the mode again, awaits the Tools popup,
 * and then refreshes the file from disk.
 */
package com.github.cyvotia.customization.lang.agent

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.tool.dialog.ToolsPopupController
import com.github.cyvotia.customization.lang.CustomizationCodeVisionProvider
import com.github.cyvotia.platform.utils.uri
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.ClickableTextCodeVisionEntry
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import java.awt.event.MouseEvent
import java.net.URLDecoder
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import org.jetbrains.yaml.psi.YAMLKeyValue

/** Marks the editor of the Code Vision settings preview. */
private val IS_PREVIEW = Key.create<Boolean>("copilot.customization.agent.preview")

class AgentCodeVisionProvider : CustomizationCodeVisionProvider() {
    companion object {
        const val ID = "copilot.customization.agent"
        /**
         * The group ID equals the provider ID, and the group setting provider reads both GROUP_ID
         * and NAME from here.
         */
        const val GROUP_ID = ID
        const val NAME = "Copilot Agent"
    }

    override val id: String
        get() = ID

    override val name: String
        get() = NAME

    override fun isApplicable(editor: Editor): Boolean =
        isPreview(editor) || getCorrelatedChatMode(editor) != null

    override fun preparePreview(editor: Editor, file: PsiFile) {
        super.preparePreview(editor, file)
        // The flag lets isApplicable accept the preview editor without a chat mode, and it makes
        // handleClick ignore clicks there.
        editor.putUserData(IS_PREVIEW, true)
    }

    private fun isPreview(editor: Editor): Boolean {
        return editor.getUserData(IS_PREVIEW) == true
    }

    override fun generateLensesForTopLevelKeyPair(
        key: String,
        pair: YAMLKeyValue,
        offset: Int,
        lenses: MutableList<Pair<TextRange, CodeVisionEntry>>
    ) {
        if (key == AgentFileFrontMatterFields.TOOLS.name) {
            // Shifts the pair's range right by the caller-supplied offset, so a pair at 4..12 with
            // offset 10 covers 14..22.
            val range = pair.textRange.shiftRight(offset)
            // The handleClick reference is stored as the entry's callback and receives the mouse
            // event and the editor.
            val entry = ClickableTextCodeVisionEntry(
                "Configure Tools…",
                this.id,
                ::handleClick
            )
            lenses.add(range to entry)
        }
    }

    // Finds the chat mode whose URI matches the editor's agent file
    private fun getCorrelatedChatMode(editor: Editor): ChatMode? {
        val project = editor.project ?: return null
        val file = editor.virtualFile ?: return null
        if (!file.isAgentFile())
            return null

        val chatModeService = project.service<ChatModeService>()

        // Reads the cached chat mode list without refreshing it, because this function is not
        // suspending.
        return chatModeService.chatModes.value.firstOrNull { areSameUri(it.uri, file.uri) }
    }

    private suspend fun refreshAndGetCorrelatedChatMode(editor: Editor): ChatMode? {
        val project = editor.project ?: return null
        val file = editor.virtualFile ?: return null
        if (!file.isAgentFile())
            return null

        val chatModeService = project.service<ChatModeService>()

        // Waits up to one second for a refresh, so a chat mode created or changed since the last
        // listing can still be found.
        chatModeService.refreshChatModesAndWait(1.seconds)
        return chatModeService.chatModes.value.firstOrNull { areSameUri(it.uri, file.uri) }
    }

    private fun decodeUri(s: String): String =
        URLDecoder.decode(s, Charsets.UTF_8.name())

    private fun areSameUri(a: String?, b: String?): Boolean {
        if (a == null || b == null) {
            return false
        }

        return decodeUri(a).equals(b, ignoreCase = true) || a.equals(b, ignoreCase = true)
    }

    // Click handler -> show Tools popup for the correlated ChatMode
    private fun handleClick(@Suppress("UNUSED_PARAMETER") event: MouseEvent?, editor: Editor) {
        // Do nothing if invoked for preview
        if (isPreview(editor)) return

        val project = editor.project ?: return
        // The suspend calls (the refresh wait and showSuspend) run in a coroutine on the plugin's
        // scope rather than in the click handler itself.
        CopilotPluginService.getInstance(project).coroutineScope.launch {

            // If no mode matches after the refresh, no popup is shown and the file is not
            // refreshed.
            val mode = refreshAndGetCorrelatedChatMode(editor) ?: return@launch

            ToolsPopupController(project).showSuspend(mode)

            // Refreshing from physical file for front matter changes.
            editor.virtualFile?.refresh(false, false)
        }
    }
}
