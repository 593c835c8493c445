// Stand-in for the IntelliJ Platform's LookupElement: a plain host implementation, not the real platform.
package com.intellij.codeInsight.lookup

/** One item of the completion popup: [lookupString] is inserted when it is chosen. */
abstract class LookupElement {
    abstract val lookupString: String
    /** The text shown in the popup (the lookup string and its type text). */
    open val presentation: String get() = lookupString
    override fun toString(): String = lookupString
}
