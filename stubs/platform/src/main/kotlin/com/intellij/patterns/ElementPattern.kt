// Stand-in for the IntelliJ Platform's ElementPattern: a plain host implementation, not the real platform.
package com.intellij.patterns

import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
    fun accepts(o: Any?): Boolean = accepts(o, ProcessingContext())
    fun accepts(o: Any?, context: ProcessingContext): Boolean
}
