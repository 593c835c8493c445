/*
 * Builds a sign-in choice panel with a centered icon, a title, a primary-styled button and a link,
 * above two lines of small secondary footer text. The two Runnable callbacks are run only from the
 * button and link click handlers, and the function keeps no state of its own. The content and
 * footer share one GridBagLayout column, which is wrapped in a DSL panel that fills its cell and
 * has a 10-pixel empty border.
 */
package com.github.cyvotia.lang.agent

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ClientProperty
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JPanel

fun loginSelectionPanel(
    onGitHubClick: Runnable,
    onGitHubEnterpriseClick: Runnable
): DialogPanel {
    val outerPanel = JPanel(GridBagLayout())

    // content panel
    val contentPanel = panel {
        row {
            icon(CopilotIcons.CopilotBig).align(AlignX.CENTER)
        }
        row {
            text("<h1>${CopilotBundleEx.get("copilot.chat.sign.in.panel.title")}</h1>")
                .align(AlignX.CENTER)
        }
        row {
            text("<br/>")
        }
        row {
            button(CopilotBundleEx.get("copilot.chat.sign.in.panel.github.button")) {
                onGitHubClick.run()
            }.applyToComponent {
                // Scales the badge by 80/115 (about 0.70), so a badge 115 pixels wide draws 80
                // pixels wide.
                icon = IconUtil.scale(CopilotIcons.GithubBadge, null, 80f / 115f)
                // Marks the button with the default-button style, so the Darcula UI paints it as
                // the primary button.
                ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            }.align(AlignX.CENTER)
        }
        row {
            link(CopilotBundleEx.get("copilot.chat.sign.in.panel.github.enterprise.link")) {
                onGitHubEnterpriseClick.run()
            }.align(AlignX.CENTER)
        }
    }
    val contentPanelConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = 0
        weightx = 1.0
        // Spare height is split 0.4 to this row and 0.6 to the footer row, so 100 spare pixels
        // give 40 and 60. PAGE_END then pushes each panel to the bottom of its own row.
        weighty = 0.4
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.PAGE_END
        insets = Insets(60, 0, 0, 0)
    }
    outerPanel.add(contentPanel, contentPanelConstraints)

    // footer panel
    val footerPanel = panel {
        row {
            text(CopilotBundleEx.get("copilot.chat.sign.in.panel.footer.term"))
                .align(AlignX.FILL)
                .applyToComponent {
                    // JBUI.scale keeps the 11-point size in proportion under HiDPI scaling.
                    font = font.deriveFont(Font.PLAIN, JBUI.scale(11).toFloat())
                    foreground = Style.Colors.SECONDARY_TEXT
                }
        }
        row {
            text(CopilotBundleEx.get("copilot.chat.sign.in.panel.footer.tip"))
                .align(AlignX.FILL)
                .applyToComponent {
                    font = font.deriveFont(Font.PLAIN, JBUI.scale(11).toFloat())
                    foreground = Style.Colors.SECONDARY_TEXT
                }
        }
    }
    val footerConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = 1
        weightx = 1.0
        weighty = 0.6
        // HORIZONTAL fill stretches the footer to the full width, so its text can wrap there. The
        // content panel keeps its preferred size.
        fill = GridBagConstraints.HORIZONTAL
        anchor = GridBagConstraints.PAGE_END
        insets = Insets(50, 0, 0, 0)
    }
    outerPanel.add(footerPanel, footerConstraints)

    // wrap with panel
    return panel {
        row {
            val wrapper = cell(outerPanel)
            // The wrapper fills on both axes so the grid gets the dialog's spare space. Without
            // that space, the weights above would have nothing to split.
            wrapper.align(AlignX.FILL)
            wrapper.align(AlignY.FILL)
        }
    }.apply {
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
    }
}
