// Stand-in for the IntelliJ Platform's PatternCondition: a plain host implementation, not the real platform.
package com.intellij.patterns

import com.intellij.util.ProcessingContext

/** One named condition of a pattern. */
abstract class PatternCondition<T>(val debugMethodName: String?) {
    abstract fun accepts(t: T, context: ProcessingContext?): Boolean
    override fun toString(): String = debugMethodName ?: super.toString()
}
