/*
 * Shows what a device-code sign-in needs from the given DeviceCodeResponse: a description, the
 * verification URI as a link, and the user code. The constructor sets a starting size, then nests
 * one row per item inside an outer single-cell panel.
 */
package com.github.cyvotia.github

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.ui.component.Panel as ComponentPanel
import com.github.cyvotia.ui.component.minimumSize
import com.github.cyvotia.ui.component.preferredSize
import com.github.cyvotia.ui.dsl.cell
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel

import javax.swing.JComponent

class DeviceLoginForm(private val response: DeviceCodeResponse) : BorderLayoutPanel() {
  init {
    setStartingSize()
    addToCenter(deviceLoginPanel())
  }

  private fun deviceLoginPanel() = run {
    val container = ComponentPanel.panelBuilder {
      descriptionPanel(this) { }
      websitePanel(this) { }
      deviceCodePanel(this) { }
    }
    ComponentPanel.panelBuilder {
      row { cell(container) }
    }
  }

  /**
   * Each row helper wraps its content in its own nested panel and applies init to that cell; every
   * caller here passes an empty block.
   */
  private fun descriptionPanel(
    panel: Panel,
    init: Cell<JComponent>.() -> Unit = { }
  ) = panel.row {
    cell(ComponentPanel.panelBuilder { row { text(Text.DESCRIPTION) } }) { init() }
  }

  private fun websitePanel(
    panel: Panel,
    init: Cell<JComponent>.() -> Unit = { }
  ) = panel.row {
    cell(ComponentPanel.panelBuilder {
      row {
        label(Text.WEBSITE_LABEL)
        // The URI serves as both the link text and its target.
        browserLink(response.verificationUri, response.verificationUri)
      }
    }) { init() }
  }

  private fun deviceCodePanel(
    panel: Panel,
    init: Cell<JComponent>.() -> Unit = { }
  ) = panel.row {
    cell(ComponentPanel.panelBuilder {
      row {
        label(Text.DEVICE_CODE_LABEL)
        label(response.userCode)
      }
    }) { init() }
  }

  /**
   * JBUI.scale turns the logical 470x150 defaults into pixels for the current screen scaling, and
   * the same pair is used as both the minimum and the preferred size.
   */
  private fun setStartingSize(width: Int = JBUI.scale(470), height: Int = JBUI.scale(150)) {
    minimumSize(width, height)
    preferredSize(width, height)
  }

  object Text {
    val DESCRIPTION = CopilotBundleEx.DeviceAuth.dialogDescription
    val WEBSITE_LABEL = CopilotBundleEx.DeviceAuth.websiteLabel
    val DEVICE_CODE_LABEL = CopilotBundleEx.DeviceAuth.codeLabel
    val COPY_DEVICE_CODE_TOOLTIP = CopilotBundleEx.DeviceAuth.copyTooltip
  }
}
