// Stand-in for the bundled YAML plugin's YAMLKeyValue: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi

/** A key and its value (null when nothing follows the colon). */
interface YAMLKeyValue : com.intellij.psi.PsiElement {
    override val text: String
    override val textRange: com.intellij.openapi.util.TextRange
    val keyText: String
    val value: YAMLValue?
    val valueText: String get() = (value as? YAMLScalar)?.textValue ?: value?.text ?: ""
}
