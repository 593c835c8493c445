/*
 * Base class for code vision providers that put lenses on the YAML front matter of Markdown files.
 * computeCodeVision first checks areDependenciesReady, the editor's project and the subclass's
 * isApplicable. It then walks the whole PSI tree under a read action, finds front-matter headers
 * and takes the YAML injected into each. For every top-level key it calls the subclass, which adds
 * entries to one shared lens list that becomes the Ready state. Subclasses supply only the
 * applicability test and the per-key lens generation.
 */
package com.github.cyvotia.customization.lang

import com.intellij.codeInsight.codeVision.CodeVisionAnchorKind
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering
import com.intellij.codeInsight.codeVision.CodeVisionState
import com.intellij.codeInsight.hints.InlayHintsUtils
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.elementType
import org.intellij.plugins.markdown.lang.MarkdownElementTypes
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLKeyValue

abstract class CustomizationCodeVisionProvider : CodeVisionProvider<Unit> {
    abstract fun isApplicable(editor: Editor): Boolean
    /**
     * Implementations append to lenses rather than return them; offset is the start of the
     * injection range reported for the front-matter header, so YAML-local positions can be shifted
     * by it.
     */
    abstract fun generateLensesForTopLevelKeyPair(
        key: String,
        pair: YAMLKeyValue,
        offset: Int,
        lenses: MutableList<Pair<TextRange, CodeVisionEntry>>
    )

    override val relativeOrderings: List<CodeVisionRelativeOrdering> = emptyList()

    override val defaultAnchor = CodeVisionAnchorKind.Top

    /**
     * No UI-thread data is needed, so the Unit type parameter carries nothing into
     * computeCodeVision.
     */
    override fun precomputeOnUiThread(editor: Editor) {}

    override fun computeCodeVision(editor: Editor, uiData: Unit): CodeVisionState {
        // Each early exit returns READY_EMPTY rather than a pending state, so no lenses are shown
        // for that editor.
        if (!areDependenciesReady) return CodeVisionState.READY_EMPTY

        val project = editor.project ?: return CodeVisionState.READY_EMPTY
        if (!isApplicable(editor)) return CodeVisionState.READY_EMPTY

        val document = editor.document

        // Reading PSI and injections needs read access, so the whole traversal and lens building
        // run inside this read action.
        return InlayHintsUtils.computeCodeVisionUnderReadAction {
            val file = PsiDocumentManager.getInstance(project).getPsiFile(document)
                ?: return@computeCodeVisionUnderReadAction CodeVisionState.READY_EMPTY

            val traverser = SyntaxTraverser.psiTraverser(file)
            val lenses = mutableListOf<Pair<TextRange, CodeVisionEntry>>()

            // The pre-order walk visits every element, so each front-matter header in the file
            // adds its own lenses.
            traverser.preOrderDfsTraversal().forEach { element ->
                when (element.elementType) {
                    MarkdownElementTypes.FRONT_MATTER_HEADER -> {
                        // A null result, meaning no injections, skips the header via the safe
                        // call; injected files in other languages are ignored.
                        InjectedLanguageManager.getInstance(project).getInjectedPsiFiles(element)?.forEach { (yaml, range) ->
                            if (yaml.language == YAMLLanguage.INSTANCE) {
                                computeCodeVisionForYAML(
                                    yaml,
                                    range.startOffset,
                                    lenses
                                )
                            }
                        }
                    }

                    else -> {}
                }
            }
            // Returns Ready even when no key produced a lens, so an empty list is a finished
            // result, not a pending one.
            CodeVisionState.Ready(lenses)
        }
    }

    private fun computeCodeVisionForYAML(
        root: PsiElement,
        offset: Int,
        lenses: MutableList<Pair<TextRange, CodeVisionEntry>>
    ) {
        // The subclass is called once for each key and pair that visitYAMLTopLevelKeyPairs
        // reports, always with the same offset and list.
        root.visitYAMLTopLevelKeyPairs { key, pair ->
            generateLensesForTopLevelKeyPair(key, pair, offset, lenses)
        }
    }
}
