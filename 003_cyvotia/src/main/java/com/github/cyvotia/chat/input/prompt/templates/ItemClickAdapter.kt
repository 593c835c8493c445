/*
 * Calls the given handler with the list's selected item whenever the list is clicked; if nothing
 * is selected, the click does nothing.
 */
package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.input.PromptTemplateListItemComponent
import java.awt.event.MouseEvent
import javax.swing.event.MouseInputAdapter

class ItemClickAdapter(
    private val onMouseClick: (PromptTemplateListItemComponent) -> Unit,
    private val list: PromptTemplateList
) : MouseInputAdapter() {
    override fun mouseClicked(e: MouseEvent?) {
        val selected = list.selectedValue as PromptTemplateListItemComponent? ?: return
        onMouseClick(selected)
    }
}
