/*
 * Renders prompt template items as a padded list with a custom cell renderer and reports a click
 * on the list by handing the selected item to the supplied callback.
 */
package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.input.PromptTemplateListCellRenderer
import com.github.cyvotia.chat.input.PromptTemplateListItemComponent
import com.intellij.ui.components.JBList
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.event.MouseInputAdapter

internal class PromptTemplateList(
  list: List<PromptTemplateListItemComponent>,
  onMouseClick: (PromptTemplateListItemComponent) -> Unit,
) : JBList<PromptTemplateListItemComponent>(list) {

  init {
    // Adds five pixels of padding on the left and right only.
    border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
    cellRenderer = PromptTemplateListCellRenderer()
    addMouseListener(object : MouseInputAdapter() {
      // Acts on the current selection rather than the clicked point; clicks with nothing selected
      // are ignored.
      override fun mouseClicked(event: MouseEvent?): Unit = onMouseClick(selectedValue ?: return)
    })
  }
}
