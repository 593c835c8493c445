/*
 * Accepts an element of the YAML front matter of an agent file: the element's file is YAML injected
 * into the Markdown of a file that isAgentFile recognises.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

class AgentLanguagePatternCondition : PatternCondition<PsiElement>("agentLanguage") {
    override fun accepts(t: PsiElement, context: ProcessingContext?): Boolean =
        t.containingFile?.isAgentFileHeader(t.project) == true
}
