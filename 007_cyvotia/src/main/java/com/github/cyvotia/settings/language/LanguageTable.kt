/*
 * Shows each language of a LanguageAllowList as a checkbox in a bordered, scrollable list under a
 * header label. allowListPanel stacks headerPanel and languagesPanel in a bordered inner panel,
 * and languagesPanel adds one languagePanel row per language. Each checkbox is bound to its
 * language's isAllowed property, and it is made read-only when the allow list is.
 */
package com.github.cyvotia.settings.language

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.ui.component.Panel as CopilotPanel
import com.github.cyvotia.ui.component.border
import com.github.cyvotia.ui.dsl.border as cellBorder
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.horizontalScrollBarAsNeeded
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.preferredSize
import com.github.cyvotia.ui.dsl.readOnly
import com.github.cyvotia.ui.dsl.verticalAlignFill
import com.github.cyvotia.ui.dsl.verticalScrollBarAsNeeded
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent

/**
 * Checkbox bindings act on the Language objects of this allowList, so a caller that passes its own
 * list sees the toggles there.
 */
class LanguageTable(val allowList: LanguageAllowList = LanguageAllowList()) : BorderLayoutPanel() {
     init {
          addToCenter(allowListPanel())
     }

     private fun allowListPanel(): DialogPanel {
          val panel = CopilotPanel.panelBuilder {
               headerPanel()
               languagesPanel()
          }.border(IdeBorderFactory.createBorder())

          // The bordered panel is placed in an outer cell so it can fill both directions.
          return CopilotPanel.panelBuilder {
               row {
                    cell(panel) {
                         horizontalAlignFill()
                         verticalAlignFill()
                    }
               }
          }
     }

     /**
      * Because init() runs after the default settings, a caller's init block can override them.
      */
     private fun Panel.headerPanel(init: Cell<JComponent>.() -> Unit = {}) = row {
          cell(CopilotPanel.panelBuilder {
               row {
                    label(Text.ENABLED_LANGUAGES_LABEL) {
                         gaps { small() }
                    }
               }
          }) {
               noGaps()
               horizontalAlignFill()
               cellBorder(IdeBorderFactory.createBorder())
               init()
          }
     }

     private fun Panel.languagesPanel(init: Cell<JComponent>.() -> Unit = {}) = row {
          cell(
               JBScrollPane(
                    CopilotPanel.panelBuilder {
                         // The rows are created once, from the languages present when the table is
                         // constructed.
                         allowList.languages.forEach { languagePanel(it) }
                    }
               )
          ) {
               // The scroll pane gets no cell border of its own, because the enclosing panel
               // already draws one.
               cellBorder(null)
               horizontalAlignFill()
               horizontalScrollBarAsNeeded()
               verticalScrollBarAsNeeded()
               // The height is scaled for HiDPI screens, so a longer list scrolls vertically
               // rather than growing the panel.
               preferredSize(height = JBUI.scale(215))
               noGaps()
               init()
          }
     }

     private fun Panel.languagePanel(language: Language, init: Cell<JComponent>.() -> Unit = {}) = row {
          CopilotPanel.panelBuilder {
               row {
                    checkBox(language.name, language::isAllowed) {
                         gaps {
                              topAndBottom(JBUI.scale(3))
                              left(JBUI.scale(6))
                         }
                         // The read-only state is read once, from allowList.isReadOnly, when each
                         // checkbox is built.
                         readOnly(allowList.isReadOnly)
                    }
               }
          }.let {
               cell(it) {
                    init()
               }
          }
     }

     object Text {
          val ENABLED_LANGUAGES_LABEL: String = CopilotBundleEx.ApplicationConfigurable.languagesEnabledLabel
     }
}
