/*
 * A Swing multi-line text area for the chat prompt that wraps at word boundaries, uses the chat
 * input font, border and colours, and paints a greyed placeholder while empty. It builds a
 * prompt-template popup and a remote-agent popup, each of which rewrites the text when an item is
 * picked. It hands both popups, the session controller, the ignored-skills provider and the submit
 * callback to a ChatInputController. Popup wiring waits until Copilot reports ready and then runs
 * once, guarded by the initialized flag.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.agent.RemoteAgentListItem
import com.github.cyvotia.chat.input.agent.RemoteAgentPopupController
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.onCopilotReady
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.util.minimumWidth
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.SwingUtilities

class CopilotChatInputTextArea(
  private val chatSessionController: ChatSessionController,
  remoteAgentService: RemoteAgentService,
  private val placeholder: String = CopilotBundle.get("copilot.chat.placeholder"),
  val log: Logger = GitHubLogger(CopilotChatInputTextArea::class.java),
  val ignoredSkillsProvider: () -> List<String> = { emptyList() },
  private val onSubmit: (
    text: String,
    concatenatedContexts: List<String>,
  ) -> Unit = { _, _ -> },
) : JBTextArea() {
  private var initialized = false
  // Picking a template replaces the whole text with a slash command. For example, id "fix" gives
  // "/fix ", and the trailing space lets typing continue after the command.
  private val promptTemplatePopupController = PromptTemplatePopupController(this) {
    text = "/${it.id} "
  }
  private val remoteAgentPopupController: PopupController<RemoteAgentListItem> =
    RemoteAgentPopupController(this, remoteAgentService) {
      // Picking a remote agent replaces all current text with that item's inputText.
      this.text = it.inputText
    }

  val chatInputController = ChatInputController(
    this,
    chatSessionController,
    promptTemplatePopupController,
    remoteAgentPopupController,
    ignoredSkillsProvider,
    onSubmit,
  )

  init {
    isOpaque = true
    isFocusable = true
    lineWrap = true
    minimumWidth = 20
    wrapStyleWord = true
    font = Font.medium
    this.border = Style.Borders.chatInputTextAreaInternalBorder
    background = Style.Colors.InputArea.background
    onCopilotReady {
      if (!this.initialized) {
        SwingUtilities.invokeLater {
          this@CopilotChatInputTextArea.initPopups()
        }
      }
    }
  }

  internal fun initPopups() {
    // The flag makes repeated calls return early, so the text-change listener is registered at
    // most once.
    if (initialized) return
    initialized = true
    document.whenTextChanged {
      // Every document edit passes the full current text, so the template popup can decide what to
      // show.
      promptTemplatePopupController.updateState(text)
    }
  }

  private fun startInputMonitor(intervalMs: Long = 1000L): Job = GlobalScope.launch {
    while (isActive) {
      delay(intervalMs)
    }
  }

  override fun paintComponent(graphics: Graphics) {
    super.paintComponent(graphics)
    // Placeholder drawing is skipped when the placeholder is empty or the user has typed anything;
    // super has already painted the normal content.
    if (placeholder.isEmpty() || text.isNotEmpty()) return
    val g2d = graphics as Graphics2D
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2d.font = Font.medium
    g2d.color = disabledTextColor
    // The baseline is the top inset plus the font's max ascent, so the tallest glyphs start just
    // inside the border, at the left inset.
    g2d.drawString(placeholder, insets.left, graphics.fontMetrics.maxAscent + insets.top)
  }
}
