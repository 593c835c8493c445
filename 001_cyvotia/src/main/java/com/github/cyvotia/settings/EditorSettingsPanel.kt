/*
 * Builds the editor section of the settings page as a function applied to a Kotlin UI DSL Panel.
 * It adds rows in call order: general, code, completion, an optional inline gutter icon checkbox,
 * and the completion color controls. Every row that edits values gets the same SettingsForm, so
 * all controls read and write one shared form state.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Panel

internal class EditorSettingsPanel(
    private val settingsForm: SettingsForm,
) : (Panel) -> Unit {
    /**
     * Rows appear top to bottom in the order these calls run, so reordering the calls reorders the
     * page.
     */
    override fun invoke(panelBuilder: Panel) {
        panelBuilder.row(init = EditorSettingsGeneralRow)
        panelBuilder.row(init = EditorSettingsCodeRow(settingsForm))
        panelBuilder.row(init = EditorSettingsCompletionRow(settingsForm))

        // The gutter icon option is offered only while inline chat is globally enabled
        if (CachingInlineChatStatusService().isGloballyEnabled()) {
            panelBuilder.row {
                checkBox(
                    SettingsForm.Text.Editor.INLINE_GUTTER_ICON_LABEL,
                    EditorSettingsInlineGutterIconProperty(settingsForm),
                ) {
                    // A small top gap keeps the checkbox visually apart from the completion row
                    // above it.
                    gaps {
                        small {
                            top()
                        }
                    }
                }
            }
        }

        panelBuilder.row {
            // Inside with(settingsForm), colorForCompletionsPanel resolves against the form and
            // gets the same small top gap as the checkbox.
            with(settingsForm) {
                colorForCompletionsPanel {
                    gaps {
                        small {
                            top()
                        }
                    }
                }
            }
        }
    }
}
