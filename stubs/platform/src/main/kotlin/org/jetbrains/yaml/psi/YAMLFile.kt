// Stand-in for the bundled YAML plugin's YAMLFile: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi

/** A YAML file; its documents are its children. */
interface YAMLFile : com.intellij.psi.PsiFile {
    val documents: List<YAMLDocument>
}
