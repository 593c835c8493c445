/*
 * Base annotator for YAML front matter: for each element the subclass accepts, it fetches the YAML
 * injected into that element and calls the subclass once for every top-level key. Each call gets
 * the pair, the injection's start offset and the holder. Unlike the code vision provider, it walks
 * no tree, since the annotator framework hands elements over one at a time.
 */
package com.github.cyvotia.customization.lang

import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.psi.PsiElement
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLKeyValue

abstract class CustomizationFileFrontMatterAnnotator : Annotator {
    protected abstract fun isApplicable(element: PsiElement): Boolean
    protected abstract fun annotateFrontMatterTopLevelProperty(
        key: String,
        pair: YAMLKeyValue,
        offset: Int,
        holder: AnnotationHolder
    )

    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        // Both checks run before any injection lookup, so elements that are not ready or not
        // applicable cost nothing.
        if (!areDependenciesReady) return
        if (!isApplicable(element)) return
        val project = element.project
        // A null result skips the element via the safe call, and injections in languages other
        // than YAML are ignored.
        InjectedLanguageManager.getInstance(project).getInjectedPsiFiles(element)?.forEach { (yaml, range) ->
            if (yaml.language == YAMLLanguage.INSTANCE) {
                annotateFrontMatter(
                    yaml,
                    range.startOffset,
                    holder
                )
            }
        }
    }

    private fun annotateFrontMatter(yamlElement: PsiElement, offset: Int, holder: AnnotationHolder) {
        // Annotations go straight into the holder; the offset lets subclasses move YAML-local
        // ranges into the host element's coordinates.
        yamlElement.visitYAMLTopLevelKeyPairs { key, pair ->
            annotateFrontMatterTopLevelProperty(
                key,
                pair,
                offset,
                holder
            )
        }
    }
}
