/*
 * Builds the Plugin settings section as three rows added in order to the given Panel. The rows are
 * a gapless titled separator, the update-channel control that the form supplies, and a checkbox
 * bound to the form's update-check flag. Both of the lower rows narrow their small top gap.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.ui.dsl.builder.Panel

/**
 * Defines the "Plugin" section surfaced inside the Copilot settings panel.
 */
internal class PluginSettingsBuilder(
    private val form: SettingsForm
) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        panel.row {
            titledSeparator(SettingsForm.Text.Plugin.LABEL) {
                noGaps()
            }
        }

        panel.row {
            // The form builds this row's content. The trailing block only adjusts that content's
            // small top gap.
            form.updateChannelPanel(this) {
                gaps {
                    small {
                        top(0, 2)
                    }
                }
            }
        }

        panel.row {
            // Bound through the form::isCheckForPluginUpdatesEnabled property reference. The gap
            // block differs from the channel row's only in the second top argument, 4 instead of
            // 2.
            checkBox(SettingsForm.Text.Plugin.CHECK_FOR_UPDATES_LABEL, form::isCheckForPluginUpdatesEnabled) {
                gaps {
                    small {
                        top(0, 4)
                    }
                }
            }
        }
    }
}
