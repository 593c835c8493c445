/*
 * A list cell renderer for the context popup that chooses each cell's look by the value's runtime
 * type; a value of any other type leaves the cell empty.
 */
package com.github.cyvotia.context

import com.github.cyvotia.context.group.Action
import com.intellij.icons.AllIcons
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import javax.swing.JList

/**
 * Renders the context popup's entries: found items with their description in grey, actions, and
 * folders with their path.
 */
class LookupItemRenderer : ColoredListCellRenderer<Any>() {
    override fun customizeCellRenderer(
        list: JList<out Any>,
        value: Any?,
        index: Int,
        selected: Boolean,
        hasFocus: Boolean,
    ) {
        when (value) {
            is LookupItem -> {
                icon = value.icon
                append(value.label)
                // A blank description is skipped; the two spaces keep a non-blank one apart from
                // the label.
                value.description?.takeIf { it.isNotBlank() }?.let {
                    append("  $it", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                }
            }
            is Action -> {
                icon = value.icon
                append(value.displayName)
            }
            is VirtualFile -> {
                // Every VirtualFile is given the folder icon, whatever kind of file it is.
                icon = AllIcons.Nodes.Folder
                append(value.name)
                append("  ${value.path}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
            }
        }
    }
}
