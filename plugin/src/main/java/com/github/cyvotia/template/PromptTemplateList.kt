package com.github.cyvotia.template

import com.intellij.ui.components.JBList
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.ListCellRenderer
import javax.swing.event.MouseInputAdapter

/**
 * The prompt template popup's list. Each item paints itself (highlighted while selected); a click
 * passes the selected item to [onMouseClick].
 */
internal class PromptTemplateList(
    list: List<PromptTemplateListItemComponent>,
    onMouseClick: (PromptTemplateListItemComponent) -> Unit,
) : JBList<PromptTemplateListItemComponent>(list) {

    init {
        border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
        cellRenderer = ListCellRenderer { _, item, _, isSelected, _ ->
            item.apply {
                isOpaque = true
                background = if (isSelected) selectionBackground else this@PromptTemplateList.background
            }
        }
        addMouseListener(object : MouseInputAdapter() {
            override fun mouseClicked(event: MouseEvent?) {
                selectedValue?.let(onMouseClick)
            }
        })
    }
}
