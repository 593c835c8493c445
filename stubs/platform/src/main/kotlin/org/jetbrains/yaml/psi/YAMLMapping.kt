// Stand-in for the bundled YAML plugin's YAMLMapping: a plain host implementation, not the real plugin.
package org.jetbrains.yaml.psi

/** A block mapping; its key/value pairs are its children. */
interface YAMLMapping : YAMLValue {
    val keyValues: Collection<YAMLKeyValue>
    fun getKeyValueByKey(keyText: String): YAMLKeyValue? = keyValues.firstOrNull { it.keyText == keyText }
}
