/*
 * Editor extension helpers for its file and PSI file, its error highlights, the tests or sources
 * linked to the selected element, and the logical positions of the visible area or selection.
 * Calls that read the markup model, look up tests or convert positions go through runOnEdtAndWait.
 * They block until the event dispatch thread has run them, and they fall back to an empty list or
 * null when that fails.
 */
package com.github.cyvotia.platform.utils

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilBase
import com.intellij.testIntegration.GotoTestOrCodeHandler
import com.intellij.testIntegration.TestFinderHelper
import java.awt.Point

fun Editor.getMarkup(): MarkupModel {
    // Passing true as the create flag asks for the markup model to be created if needed. The !!
    // throws if the call still returns null.
    return DocumentMarkupModel.forDocument(document, project, true)!!
}

fun Editor.getHighlighters(): List<RangeHighlighter> {
    // Copies the highlighters on the event dispatch thread. A failed wait yields an empty list.
    return runOnEdtAndWait { getMarkup().allHighlighters.toList() } ?: emptyList()
}

/**
 * Keeps valid highlighters whose tooltip object is a HighlightInfo, then only those of ERROR
 * severity. Warnings and other tooltip types are dropped.
 */
fun Editor.getProblems(): List<HighlightInfo> {
    return (getHighlighters()
        .filter { it.isValid }
        .map { it.errorStripeTooltip }
        .filterIsInstance<HighlightInfo>())
        .filter { it.severity == HighlightSeverity.ERROR }
}

fun Editor.getFile(): VirtualFile? {
    return FileDocumentManager.getInstance().getFile(document)
}

/**
 * The JvmName annotations give Java callers distinct names such as fileOf, since the plain getter
 * would clash with the getFile function of the same JVM signature.
 */
@get:JvmName("fileOf")
val Editor.file: VirtualFile? get() = getFile()

@JvmName("fileOfEditor")
fun getFile(editor: Editor): VirtualFile? = editor.getFile()

@get:JvmName("psiFileOf")
val Editor.psiFile: PsiFile? get() = getPsiFile()

@get:JvmName("problemsOf")
val Editor.problems: List<HighlightInfo> get() = getProblems()

@get:JvmName("testsForSourceOf")
val Editor.findTestsForSource: List<PsiElement> get() = getFindTestsForSource()

@get:JvmName("sourcesForTestOf")
val Editor.findSourcesForTest: List<PsiElement> get() = getFindSourcesForTest()

val Editor.hasSelection: Boolean get() = selectionModel.hasSelection()

fun Editor.addSelectionListener(listener: SelectionListener) = selectionModel.addSelectionListener(listener)

fun Editor.getPsiFile(): PsiFile? {
    // Null when the editor has no project.
    return project?.let { PsiUtilBase.getPsiFileInEditor(this, it) }
}

fun Editor.getPsiElement(): PsiElement? {
    return getPsiFile()?.let { file -> GotoTestOrCodeHandler.getSelectedElement(this, file) }
}

fun Editor.getFindTestsForSource(): List<PsiElement> {
    return runOnEdtAndWait {
        getPsiElement()?.let { element ->
            TestFinderHelper.findTestsForClass(element).toList()
        }
    } ?: emptyList()
}

fun Editor.getFindSourcesForTest(): List<PsiElement> {
    return runOnEdtAndWait {
        getPsiElement()?.let { element ->
            TestFinderHelper.findClassesForTest(element).toList()
        }
    } ?: emptyList()
}


/**
 * Converts the top-left and bottom-right corners of the visible area into logical positions.
 * Returns null if the call on the event dispatch thread fails.
 */
fun Editor.getVisibleLogicalPositionRange(): LogicalPositionRange? {
    return runOnEdtAndWait {
        val rectangle = scrollingModel.visibleArea
        val start = xyToLogicalPosition(rectangle.location)
        val end = xyToLogicalPosition(Point(rectangle.x + rectangle.width, rectangle.y + rectangle.height))
        LogicalPositionRange(start, end)
    }
}

fun Editor.getSelectionLogicalPositionRange(): LogicalPositionRange? {
    return runOnEdtAndWait {
        // Without a selection, the start and end positions may be null, and each then falls back
        // to visual position (0, 0).
        val start = selectionModel.selectionStartPosition ?: VisualPosition(0, 0)
        val startLogicalPos = visualToLogicalPosition(start)
        val end = selectionModel.selectionEndPosition ?: VisualPosition(0, 0)
        val endLogicalPos = visualToLogicalPosition(end)
        LogicalPositionRange(startLogicalPos, endLogicalPos)
    }
}
