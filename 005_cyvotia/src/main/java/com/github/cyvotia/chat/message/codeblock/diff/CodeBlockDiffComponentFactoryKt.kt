/*
 * Hides parts of the IntelliJ diff viewers' own UI by walking fixed chains of child components, so
 * the embedded previews show little more than the diff. Any change in the viewers' component
 * nesting makes these casts or index lookups throw.
 */
@file:JvmName("CodeBlockDiffComponentFactoryKt")

package com.github.cyvotia.chat.message.codeblock.diff

import com.intellij.diff.FrameDiffTool
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer

import javax.swing.JComponent

/**
 * Expects, four levels down, a panel whose first child is hidden outright and whose second and
 * third children are panels that each have their first child hidden.
 */
internal fun clean(viewer: FrameDiffTool.DiffViewer) {
    val panel = ((((viewer.component.components[0] as JComponent).components.first() as JComponent).components.first() as JComponent)
            .components.first() as JComponent)
    val line = panel.components[0]
    val left = panel.components[1] as JComponent
    val right = panel.components[2] as JComponent

    line.isVisible = false
    left.getComponent(0).isVisible = false
    right.getComponent(0).isVisible = false
}

/**
 * Follows the first child six levels deep and hides that whole panel.
 */
internal fun clean(viewer: UnifiedDiffViewer) {
    val panel =         ((((((viewer.component.components.first() as JComponent).components.first() as JComponent).components.first() as JComponent)
        .components.first() as JComponent).components.first() as JComponent).components.first() as JComponent)

    panel.isVisible = false
}
