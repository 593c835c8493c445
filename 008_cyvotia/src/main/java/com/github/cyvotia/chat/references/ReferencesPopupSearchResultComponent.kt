/*
 * Builds one horizontal row for a file search result, showing the file's icon, its name and its
 * parent directory path in a muted info color, left to right in the order the labels are added.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.ui.component.TruncateLeftLabel
import com.intellij.ui.Gray
import com.intellij.ui.JBColor

import java.awt.BorderLayout
import java.awt.Dimension

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

data class ReferencesPopupSearchResultComponent(
    val result: FileSearchResult
) : JPanel(BorderLayout()) {
    init {
        // Replaces the BorderLayout passed to the constructor, so the labels line up along the X
        // axis.
        layout = BoxLayout(this, BoxLayout.X_AXIS)

        val iconLabel = JLabel(result.icon)
        iconLabel.border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
        add(iconLabel)

        val nameLabel = JLabel(result.name)
        nameLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
        add(nameLabel)

        // Assumes the file has a parent directory, whose presentable URL is shown as the path.
        val pathLabel = TruncateLeftLabel(result.file.parent.presentableUrl)
        pathLabel.foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
        // A zero preferred width lets BoxLayout give the path only the width left after the icon
        // and name, not its full text width.
        pathLabel.preferredSize = Dimension(0, pathLabel.preferredSize.height)
        pathLabel.border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
        add(pathLabel)

        // Rows are fixed at 415 px wide. The height is taken from the preferred size of the labels
        // added above.
        preferredSize = Dimension(415, super.getPreferredSize().height)
        // Capping the maximum at the preferred size stops the row stretching in a wider container.
        maximumSize = preferredSize

        isOpaque = false
    }
}
