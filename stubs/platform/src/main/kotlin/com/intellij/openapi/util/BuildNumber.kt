// Stand-in for the IntelliJ Platform's BuildNumber: a plain host implementation, not the real platform.
package com.intellij.openapi.util

/** A product build like `IC-243.12345.6`. */
class BuildNumber(val productCode: String, private vararg val components: Int) : Comparable<BuildNumber> {
    val baselineVersion: Int get() = components.firstOrNull() ?: 0

    fun getComponents(): IntArray = components.copyOf()

    fun asStringWithoutProductCode(): String = components.joinToString(".")

    fun asString(): String = (if (productCode.isEmpty()) "" else "$productCode-") + asStringWithoutProductCode()

    override fun compareTo(other: BuildNumber): Int {
        for (i in 0 until maxOf(components.size, other.components.size)) {
            val c = (components.getOrNull(i) ?: 0).compareTo(other.components.getOrNull(i) ?: 0)
            if (c != 0) return c
        }
        return 0
    }

    override fun toString(): String = asString()
    override fun equals(other: Any?): Boolean = other is BuildNumber && other.asString() == asString()
    override fun hashCode(): Int = asString().hashCode()

    companion object {
        @JvmStatic
        fun fromString(version: String?): BuildNumber? {
            if (version.isNullOrBlank()) return null
            val code = version.substringBefore('-', "")
            val rest = if (version.contains('-')) version.substringAfter('-') else version
            // Every non-numeric part becomes Int.MAX_VALUE, so 243.abc parses, whereas the
            // platform accepts only SNAPSHOT and * there and throws otherwise.
            val parts = rest.split('.').map { it.toIntOrNull() ?: Int.MAX_VALUE }
            return BuildNumber(code, *parts.toIntArray())
        }
    }
}
