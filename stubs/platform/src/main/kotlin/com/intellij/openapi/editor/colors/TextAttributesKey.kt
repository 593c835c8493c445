package com.intellij.openapi.editor.colors
// Stand-in for the IntelliJ Platform's TextAttributesKey: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.markup.TextAttributes

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?,
                                            val defaultAttributes: TextAttributes?) : Comparable<TextAttributesKey> {
    override fun compareTo(other: TextAttributesKey): Int = externalName.compareTo(other.externalName)
    override fun toString(): String = externalName
    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, TextAttributesKey>()
        @JvmStatic fun createTextAttributesKey(externalName: String): TextAttributesKey =
            keys.computeIfAbsent(externalName) { TextAttributesKey(externalName, null, null) }
        @JvmStatic fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey?): TextAttributesKey =
            keys.computeIfAbsent(externalName) { TextAttributesKey(externalName, fallbackAttributeKey, null) }
        @JvmStatic fun createTextAttributesKey(externalName: String, defaultAttributes: TextAttributes?): TextAttributesKey =
            keys.computeIfAbsent(externalName) { TextAttributesKey(externalName, null, defaultAttributes) }
        @JvmStatic fun find(externalName: String): TextAttributesKey = createTextAttributesKey(externalName)
    }
}
