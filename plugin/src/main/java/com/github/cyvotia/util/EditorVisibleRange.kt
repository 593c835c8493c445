package com.github.cyvotia.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import java.awt.Point

/** The document range shown in the editor's viewport: from its top-left to its bottom-right corner. */
fun Editor.calculateVisibleRange(): TextRange {
    val area = scrollingModel.visibleArea
    val start = logicalPositionToOffset(xyToLogicalPosition(Point(area.x, area.y)))
    val end = logicalPositionToOffset(xyToLogicalPosition(Point(area.x + area.width, area.y + area.height)))
    return TextRange(start, maxOf(start, end))
}
