/*
 * Strips chrome from a two-sided diff viewer by walking a fixed chain of first children down to
 * its content panel and hiding pieces there.
 */
package com.github.cyvotia.chat.message.codeblock.diff

import com.intellij.diff.FrameDiffTool
import javax.swing.JComponent

// Hides the splitter and the header of each editor inside the two-sided diff viewer.
internal fun FrameDiffTool.DiffViewer.clean() {
    // Each cast and index assumes exactly this nesting of the viewer's components, or it throws.
    val disposable: JComponent = this.component.components[0] as JComponent
    val diffRequestPanel = disposable.components.first() as JComponent
    val convertedSelectedPanel = diffRequestPanel.components.first() as JComponent
    val twoSidedContentPanel = convertedSelectedPanel.components.first() as JComponent
    val firstEditor = twoSidedContentPanel.components[1] as JComponent
    val secondEditor = twoSidedContentPanel.components[2] as JComponent

    twoSidedContentPanel.components[0].isVisible = false

    firstEditor.getComponent(0).isVisible = false
    secondEditor.getComponent(0).isVisible = false
}
