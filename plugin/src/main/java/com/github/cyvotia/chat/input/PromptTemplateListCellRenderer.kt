/*
 * Renders prompt template items by returning each item's own component, recoloured for selection,
 * instead of one shared component.
 */
package com.github.cyvotia.chat.input

import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Paints each prompt template item itself, highlighted while it is selected.
 */
internal class PromptTemplateListCellRenderer : ListCellRenderer<PromptTemplateListItemComponent> {
    override fun getListCellRendererComponent(
        list: JList<out PromptTemplateListItemComponent>,
        value: PromptTemplateListItemComponent,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component = value.apply {
        // Opacity is needed for the background colour below to be painted.
        isOpaque = true
        background = if (isSelected) list.selectionBackground else list.background
    }
}
