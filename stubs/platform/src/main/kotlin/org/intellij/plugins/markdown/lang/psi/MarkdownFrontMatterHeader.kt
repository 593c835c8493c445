// Stand-in for the bundled Markdown plugin's front matter header element: a plain host implementation, not the real plugin.
package org.intellij.plugins.markdown.lang.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.HostTreeElement
import org.intellij.plugins.markdown.lang.MarkdownElementTypes

/**
 * The YAML front matter of a Markdown file: from its first line `---` to the next line `---`. [contentRange] is
 * the YAML between them, which the injection lookup gives as a YAML file.
 */
class MarkdownFrontMatterHeader(range: TextRange, val contentRange: TextRange) : HostTreeElement(MarkdownElementTypes.FRONT_MATTER_HEADER, range) {
    companion object {
        /** The children of a Markdown file: its front matter header, if it has one. */
        @JvmStatic
        fun childrenOf(file: PsiFile): Array<PsiElement> {
            val text = file.text ?: return PsiElement.EMPTY_ARRAY
            val first = text.indexOf('\n')
            if (first < 0 || text.substring(0, first).trimEnd() != "---") return PsiElement.EMPTY_ARRAY
            var start = first + 1
            while (start <= text.length) {
                val nl = text.indexOf('\n', start).let { if (it < 0) text.length else it }
                if (text.substring(start, nl).trimEnd() == "---") {
                    val header = MarkdownFrontMatterHeader(TextRange(0, nl), TextRange(first + 1, start))
                    header.parent = file
                    return arrayOf(header)
                }
                start = nl + 1
            }
            return PsiElement.EMPTY_ARRAY
        }
    }
}
