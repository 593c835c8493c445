/*
 * Lists the agent customization files found when the table is built, by file name, in a scroll
 * pane with five rows in view. The list index maps straight back into files, and a double click
 * opens that path through the customization file service without creating it.
 */
package com.github.cyvotia.settings.customization

import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.customization.CustomizationFileService
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JComponent

/** The workspace's custom chat agent files, by file name; a double click opens the file in the editor. */
class AgentFilesTable {
    private val files: List<Path> = CustomizationFileService.getInstance().enumerate(CustomizationFile.agent).toList()

    private val list = JBList(files.map { it.fileName.toString() }).apply {
        visibleRowCount = 5
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // getOrNull covers a click when nothing is selected, where selectedIndex is -1.
                val path = files.getOrNull(selectedIndex) ?: return
                if (e.clickCount == 2) {
                    CustomizationFileService.getInstance().open(CustomizationFile.agent.withRelativePath(path), createIfNotExists = false)
                }
            }
        })
    }

    val component: JComponent = JBScrollPane(list)
}
