// Stand-in for the bundled YAML plugin's YAMLSequence: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi

/** A block or flow sequence; its items are its children. */
interface YAMLSequence : YAMLValue {
    val items: List<YAMLSequenceItem>
}
