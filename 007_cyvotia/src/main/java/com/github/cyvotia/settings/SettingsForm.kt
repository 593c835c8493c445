/*
 * Builds a settings panel with the IntelliJ UI DSL that binds checkboxes, a colour picker, an
 * update-channel combo box and a language table to this form's mutable properties, which the
 * constructor arguments seed. The init block builds the whole panel once and places it in the
 * centre of the border layout. Each section helper wraps its controls in a nested, gapless panel
 * and puts that panel in one row of the outer panel, then runs the caller's init lambda on the
 * inserted cell. Language choices go through a LanguageTable that owns the allow list, and the
 * public languageAllowList property reads that list and updates it in place.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.settings.language.LanguageAllowList
import com.github.cyvotia.settings.language.LanguageTable
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ColorPanel
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Color
import javax.swing.JComponent

internal class SettingsForm(
    var isAutoShowCompletionsEnabled: Boolean = false,
    var isShowIdeCompletionsSideBySideEnabled: Boolean = false,
    var colorForCompletions: Color? = null,
    var channel: UpdateChannel = UpdateChannel.Stable,
    var isCheckForPluginUpdatesEnabled: Boolean = false,
    languageAllowList: LanguageAllowList = LanguageAllowList()
) : BorderLayoutPanel() {
    /**
     * Holds the last colour that was set, so it comes back when the checkbox is checked again.
     */
    private var savedColorForCompletions: Color? = colorForCompletions
    /**
     * Read from whether colorForCompletions is set. The colour checkbox clears colorForCompletions
     * when unchecked and restores the saved colour when checked.
     */
    private var isColorForCompletionsEnabled: Boolean
        get() = colorForCompletions != null
        set(value) {
            // Checking keeps a colour that is already set, and otherwise falls back to the saved
            // one. For example, with the current colour null and saved red, the result is red. If
            // no colour was ever saved, it stays null, so the getter still reads false.
            if (value) {
                colorForCompletions = colorForCompletions ?: savedColorForCompletions
            } else {
                // The current colour is stored before it is cleared, so checking the box again can
                // restore it.
                savedColorForCompletions = colorForCompletions ?: savedColorForCompletions
                colorForCompletions = null
            }
        }
    /**
     * The table is built from the constructor's list, and later reads of languageAllowList return
     * the table's own allowList.
     */
    private val languageTable = LanguageTable(languageAllowList)

    /**
     * Initialisers and init blocks run in textual order, so savedColorForCompletions and
     * languageTable already exist when settingsPanel reads them here.
     */
    init {
        addToCenter(this.settingsPanel())
    }

    var languageAllowList: LanguageAllowList
        get() = this.languageTable.allowList
        set(value) {
            // The new languages are copied into the table's existing list instead of replacing it,
            // so the table keeps showing the same object.
            this.languageTable.allowList.updateLanguages(value)
        }

    private fun settingsPanel(): DialogPanel {
        // The four sections are built in display order and then wrapped as a single cell in an
        // outer panel.
        val panel = panelBuilder {
            generalSettingsPanel(this)
            editorSettingsPanel(this) {}
            pluginSettingsPanel(this) {}
            languagesSettingsPanel(this) {}
        }
        return panelBuilder {
            row { cell(panel) }
        }
    }

    private fun generalSettingsPanel(panel: Panel, init: Cell<out JComponent>.() -> Unit = {}): Row {
        return panel.row {
            // The link cell gets the label text and the target from Text.General, then the
            // caller's init runs on it.
            browserLink(Text.General.SETTINGS_LABEL, Text.General.SETTINGS_LINK).init()
        }
    }

    private fun editorSettingsPanel(panel: Panel, init: Cell<out JComponent>.() -> Unit = {}): Row {
        return panel.row {
            val editorSettings = panelBuilder {
                row {
                    checkBox(Text.Editor.ENABLE_COMPLETIONS_LABEL)
                        .bindSelected(this@SettingsForm::isAutoShowCompletionsEnabled)
                }
                row {
                    checkBox(Text.Editor.SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL)
                        .bindSelected(this@SettingsForm::isShowIdeCompletionsSideBySideEnabled)
                }
                row { colorForCompletionsPanel(this) }
            }
            // noGaps is applied before init, so a caller's init can still set its own gaps on this
            // cell.
            this.cell(editorSettings) {
                this.noGaps()
                init(this)
            }
        }
    }

    /**
     * Unlike the other helpers, this one returns nothing, because it fills a row inside the editor
     * section.
     */
    private fun colorForCompletionsPanel(row: Row, init: Cell<out JComponent>.() -> Unit = {}) {
        val colorForCompletions = panelBuilder {
            this.row {
                // Applying this binding runs the isColorForCompletionsEnabled setter, which clears
                // or restores the colour.
                val enabledCheckBox = checkBox(Text.Editor.COLOR_FOR_COMPLETIONS_LABEL)
                    .bindSelected(this@SettingsForm::isColorForCompletionsEnabled)
                cell(ColorPanel()) {
                    gaps { medium { left() } }
                    // The picker shows the colour held when the form was built. A null colour
                    // leaves it with no selection.
                    component.selectedColor = this@SettingsForm.colorForCompletions
                    // The stored value comes from the checkbox's state at apply time. An unchecked
                    // box gives null, and a checked box gives the picked colour, whichever of this
                    // step and the checkbox binding runs last.
                    onApply {
                        this@SettingsForm.colorForCompletions =
                            if (enabledCheckBox.component.isSelected) component.selectedColor else null
                    }
                }
            }
        }
        row.cell(colorForCompletions) {
            this.noGaps()
            init(this)
        }
    }

    private fun pluginSettingsPanel(panel: Panel, init: Cell<out JComponent>.() -> Unit = {}): Row {
        return panel.row {
            val pluginSettings = panelBuilder {
                row { updateChannelPanel(this) }
                row {
                    checkBox(Text.Plugin.CHECK_FOR_UPDATES_LABEL)
                        .bindSelected(this@SettingsForm::isCheckForPluginUpdatesEnabled)
                }
            }
            this.cell(pluginSettings) {
                this.noGaps()
                init(this)
            }
        }
    }

    /**
     * Adds the channel label and combo box as a nested gapless panel, the same way the other
     * sub-rows are built. A null selection is ignored, so channel keeps its previous value.
     */
    internal fun updateChannelPanel(row: Row, init: Cell<out JComponent>.() -> Unit = {}) {
        val updateChannel = panelBuilder {
            this.row {
                label(Text.Plugin.UPDATE_CHANNEL_LABEL)
                // The combo box lists every UpdateChannel constant in declaration order.
                comboBox(UpdateChannel.values().toList())
                    .bindItem({ channel }, { if (it != null) channel = it })
            }
        }
        row.cell(updateChannel) {
            this.noGaps()
            init(this)
        }
    }

    private fun languagesSettingsPanel(panel: Panel, init: Cell<out JComponent>.() -> Unit = {}): Row {
        return panel.row {
            val languages = panelBuilder {
                // The table's own component is placed directly, with no binding, because the table
                // edits its allow list itself.
                row { cell(languageTable.component) }
            }
            this.cell(languages) {
                this.noGaps()
                init(this)
            }
        }
    }

    /**
     * Groups the label strings by section. All of them except the link constant are read from the
     * resource bundle accessor.
     */
    internal object Text {
        object General {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.generalGroup

            val SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.settingsLink

            const val SETTINGS_LINK = "https://github.com/settings/copilot"

            val PROXY_LABEL = CopilotBundleEx.ApplicationConfigurable.proxyLink
        }

        object Editor {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.editorGroup

            val ENABLE_COMPLETIONS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableCompletionsLabel

            val SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL = CopilotBundleEx.ApplicationConfigurable.ideCompletionsText

            val COLOR_FOR_COMPLETIONS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorLabel

            val SHOW_COLOR_SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorSettingLink
        }

        object Plugin {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.pluginGroup

            val UPDATE_CHANNEL_LABEL = CopilotBundleEx.ApplicationConfigurable.channelLabel

            val CHECK_FOR_UPDATES_LABEL = CopilotBundleEx.ApplicationConfigurable.checkForUpdatesLabel
        }

        object Languages {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.languagesGroup
        }
    }
}
