// Stand-in for the bundled Markdown plugin's MarkdownLanguage: a plain host implementation, not the real plugin.
package org.intellij.plugins.markdown.lang

import com.intellij.lang.Language

class MarkdownLanguage private constructor() : Language("Markdown") {
    companion object {
        @JvmField
        val INSTANCE: MarkdownLanguage = MarkdownLanguage()
    }
}
