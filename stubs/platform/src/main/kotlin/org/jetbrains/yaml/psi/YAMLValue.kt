// Stand-in for the bundled YAML plugin's YAMLValue: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi

/** A value (a mapping, a sequence or a scalar). */
interface YAMLValue : com.intellij.psi.PsiElement {
    override val text: String
    override val textRange: com.intellij.openapi.util.TextRange
}
