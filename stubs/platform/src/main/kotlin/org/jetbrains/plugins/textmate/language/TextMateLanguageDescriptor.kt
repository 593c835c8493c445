// Stand-in for the TextMate bundle plugin's TextMateLanguageDescriptor: a plain host implementation, not the real platform.
package org.jetbrains.plugins.textmate.language

/** A TextMate grammar's root scope, e.g. `source.js`. */
class TextMateLanguageDescriptor(private val scopeName: CharSequence) {
    fun getScopeName(): CharSequence = scopeName
}
