/*
 * Offers model name completion for the value of the model key in agent front matter. The
 * constructor's pattern accepts only the completion placeholder element that passes the
 * agent-language and front-matter checks and whose grandparent is the model pair, and passes it to
 * AgentModelCompletionProvider.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import org.jetbrains.yaml.psi.YAMLKeyValue

class AgentModelCompletionContributor : CompletionContributor() {
    init {
        val pattern = PlatformPatterns.psiElement()
            .withText("IntellijIdeaRulezzz") // completion dummy identifier inserted at the caret
            .with(AgentLanguagePatternCondition())
            .with(FrontmatterPatternCondition())
            // matches an element whose grandparent is the "model" key-value pair
            .with(object : PatternCondition<PsiElement>("modelKey") {
                override fun accepts(t: PsiElement, context: ProcessingContext?): Boolean {
                    // Any other shape is rejected, such as a missing parent or a grandparent that
                    // is not a key-value pair.
                    val kv = t.parent?.parent as? YAMLKeyValue ?: return false

                    return kv.keyText == AgentFileFrontMatterFields.MODEL.name
                }
            })

        // Only basic completion is extended, so smart completion never reaches the provider.
        extend(CompletionType.BASIC, pattern, AgentModelCompletionProvider())
    }
}
