// Stand-in for the bundled YAML plugin's YAMLScalar: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi

/** A plain or quoted scalar; [textValue] is its text without quotes. */
interface YAMLScalar : YAMLValue {
    val textValue: String
}
