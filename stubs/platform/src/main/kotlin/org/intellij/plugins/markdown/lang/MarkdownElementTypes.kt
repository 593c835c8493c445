// Stand-in for the bundled Markdown plugin's MarkdownElementTypes: a plain host implementation, not the real plugin.
package org.intellij.plugins.markdown.lang

import com.intellij.psi.tree.IElementType

/** The node types of the host's Markdown PSI: only the front matter is parsed. */
object MarkdownElementTypes {
    @JvmField val FRONT_MATTER_HEADER = IElementType("FRONT_MATTER_HEADER", MarkdownLanguage.INSTANCE)
    @JvmField val FRONT_MATTER_HEADER_CONTENT = IElementType("FRONT_MATTER_HEADER_CONTENT", MarkdownLanguage.INSTANCE)
}
