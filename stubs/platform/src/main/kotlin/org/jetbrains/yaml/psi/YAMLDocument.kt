// Stand-in for the bundled YAML plugin's YAMLDocument: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi

/** One document of a YAML file; its top-level value is its child. */
interface YAMLDocument : com.intellij.psi.PsiElement {
    val topLevelValue: YAMLValue?
}
