// Stand-in for the IntelliJ Platform's CompletionResultSet: a plain host implementation, not the real platform.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement

/** Collects the lookup items whose text starts with [prefix] (the text typed before the caret), ignoring case. */
class CompletionResultSet(val prefix: String) {
    val elements = ArrayList<LookupElement>()

    fun addElement(element: LookupElement) {
        if (element.lookupString.startsWith(prefix, ignoreCase = true) && elements.none { it.lookupString == element.lookupString }) elements += element
    }

    fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach { addElement(it) }
}
