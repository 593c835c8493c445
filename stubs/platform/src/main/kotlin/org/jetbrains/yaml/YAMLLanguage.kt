// Stand-in for the bundled YAML plugin's YAMLLanguage: a plain host implementation, not the real plugin.
package org.jetbrains.yaml

import com.intellij.lang.Language

class YAMLLanguage private constructor() : Language("yaml") {
    override val displayName: String get() = "YAML"

    companion object {
        @JvmField
        val INSTANCE: YAMLLanguage = YAMLLanguage()
    }
}
