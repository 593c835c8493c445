/*
 * Accepts an element that belongs to a top-level entry of the front matter: its nearest mapping is
 * the document's own, not one nested under another key.
 */
package com.github.cyvotia.customization.lang.agent

import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

class FrontmatterPatternCondition : PatternCondition<PsiElement>("frontmatter") {
    override fun accepts(t: PsiElement, context: ProcessingContext?): Boolean = t.isTopLevelElement()
}
