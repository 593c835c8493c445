// Stand-in for the bundled YAML plugin's YAMLSequenceItem: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi

/** One item of a sequence (a block item's text includes its dash). */
interface YAMLSequenceItem : com.intellij.psi.PsiElement {
    override val text: String
    override val textRange: com.intellij.openapi.util.TextRange
    val value: YAMLValue?
}
