// Stand-in for the IntelliJ Platform's ToolWindowAnchor: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

class ToolWindowAnchor private constructor(private val id: String) {
    val isHorizontal: Boolean get() = this == TOP || this == BOTTOM
    override fun toString(): String = id

    companion object {
        @JvmField val TOP = ToolWindowAnchor("top")
        @JvmField val LEFT = ToolWindowAnchor("left")
        @JvmField val BOTTOM = ToolWindowAnchor("bottom")
        @JvmField val RIGHT = ToolWindowAnchor("right")

        /**
         * Matching ignores case and maps any unknown text to RIGHT, where the platform throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun fromText(text: String): ToolWindowAnchor = when (text.lowercase()) {
            "top" -> TOP
            "left" -> LEFT
            "bottom" -> BOTTOM
            else -> RIGHT
        }

        @JvmStatic
        fun get(text: String): ToolWindowAnchor = fromText(text)
    }
}
