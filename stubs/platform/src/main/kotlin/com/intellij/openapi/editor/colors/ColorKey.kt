package com.intellij.openapi.editor.colors
// Stand-in for the IntelliJ Platform's ColorKey: a plain host implementation, not the real platform.
import java.awt.Color

class ColorKey private constructor(val externalName: String, val defaultColor: Color?) : Comparable<ColorKey> {
    override fun compareTo(other: ColorKey): Int = externalName.compareTo(other.externalName)
    override fun toString(): String = externalName
    companion object {
        private val keys = java.util.concurrent.ConcurrentHashMap<String, ColorKey>()
        @JvmStatic @JvmOverloads
        fun createColorKey(externalName: String, defaultColor: Color? = null): ColorKey =
            keys.computeIfAbsent(externalName) { ColorKey(externalName, defaultColor) }
        @JvmStatic fun find(externalName: String): ColorKey = createColorKey(externalName)
    }
}
