// Stand-in for the IntelliJ Platform's HighlightSeverity: a plain host implementation, not the real platform.
package com.intellij.lang.annotation

class HighlightSeverity(val name: String, val myVal: Int) : Comparable<HighlightSeverity> {
    override fun compareTo(other: HighlightSeverity): Int = myVal.compareTo(other.myVal)
    override fun toString(): String = name

    companion object {
        @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
        @JvmField val WEAK_WARNING = HighlightSeverity("WEAK WARNING", 200)
        @JvmField val WARNING = HighlightSeverity("WARNING", 300)
        @JvmField val ERROR = HighlightSeverity("ERROR", 400)
    }
}
