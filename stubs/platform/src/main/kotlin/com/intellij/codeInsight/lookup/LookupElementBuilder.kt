// Stand-in for the IntelliJ Platform's LookupElementBuilder: a plain host implementation, not the real platform.
package com.intellij.codeInsight.lookup

class LookupElementBuilder private constructor(override val lookupString: String, private val typeText: String?) : LookupElement() {
    fun withTypeText(typeText: String?): LookupElementBuilder = LookupElementBuilder(lookupString, typeText)

    override val presentation: String get() = if (typeText.isNullOrEmpty()) lookupString else "$lookupString    $typeText"

    companion object {
        @JvmStatic
        fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, null)
    }
}
