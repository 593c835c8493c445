/*
 * Builds a bordered settings panel with one checkbox per language in allowList, each bound to that
 * Language's isAllowed flag. allowListPanel stacks a header row over a scrolling list, and both
 * are built once in init, so languages added to allowList later do not appear.
 */
package com.github.cyvotia.settings.language

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.ui.component.border
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.cell
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent

class LanguageTable(val allowList: LanguageAllowList = LanguageAllowList()) : BorderLayoutPanel() {

    init {
        addToCenter(allowListPanel())
    }

    private fun allowListPanel(): DialogPanel {
        val container = panelBuilder {
            headerPanel()
            languagesPanel()
        }.border(IdeBorderFactory.createBorder())

        // The bordered container is placed in a single-cell row of an outer panel.
        return panelBuilder { row { cell(container) } }
    }

    /**
     * init lets callers configure the wrapping cell, but every call here passes the default empty
     * block.
     */
    private fun Panel.headerPanel(init: (Cell<JComponent>.() -> Unit) = {}): Row = row {
        val header = panelBuilder {
            row { label(Text.ENABLED_LANGUAGES_LABEL) }
        }
        cell(header) { init() }
    }

    private fun Panel.languagesPanel(init: (Cell<JComponent>.() -> Unit) = {}): Row = row {
        val languagesList = panelBuilder {
            // Adds one row per language in allowList's iteration order, so an empty list gives an
            // empty scroll area.
            allowList.languages.forEach { languagePanel(it) }
        }
        cell(JBScrollPane(languagesList)) { init() }
    }

    private fun Panel.languagePanel(language: Language, init: (Cell<JComponent>.() -> Unit) = {}): Row = row {
        val languageRow = panelBuilder {
            row { checkBox(language.name).bindSelected(language::isAllowed) }
        }
        cell(languageRow) { init() }
    }

    object Text {
        val ENABLED_LANGUAGES_LABEL = CopilotBundleEx.ApplicationConfigurable.languagesEnabledLabel
    }
}
