// Stand-in for the IntelliJ Platform's InlineCompletionProviderID: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

data class InlineCompletionProviderID(val id: String)
