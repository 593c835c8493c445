/*
 * Builds one row of the file search popup for a FileSearchResult, laid out left to right as an
 * icon, the file name, and the parent directory path in a muted colour. The row has a fixed width
 * of 415.
 */
package com.github.cyvotia.agent.ui

import com.github.cyvotia.chat.references.FileSearchResult
import com.github.cyvotia.ui.component.TruncateLeftLabel
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

data class FileSearchPopupSearchResultComponent(
    val result: FileSearchResult
) : JPanel(BorderLayout()) {
    init {
        // Replaces the BorderLayout passed to the constructor with a horizontal BoxLayout.
        layout = BoxLayout(this, BoxLayout.X_AXIS)

        // Icon
        val iconLabel = JLabel(result.icon).apply {
            border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
        }
        add(iconLabel)

        // Filename
        val nameLabel = JLabel(result.name).apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
        }
        add(nameLabel)

        // Parent directory path
        result.file.parent?.let { path ->
            val pathLabel = TruncateLeftLabel(path.presentableUrl).apply {
                foreground = JBColor.namedColor(
                    "Component.infoForeground",
                    JBColor(Gray.x99, Gray.x78)
                )
                // A zero preferred width lets the path take only the space left after the icon and
                // name.
                preferredSize = Dimension(0, this.preferredSize.height)
                border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
            }
            add(pathLabel)
        }

        // Set fixed size, once the labels are in: before them the row's height is 0 and the list shows no rows
        preferredSize = Dimension(415, preferredSize.height)
        maximumSize = preferredSize

        isOpaque = false
    }
}
