@file:JvmName("MarkdownKt")

package com.github.cyvotia.chat.formatting

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.toHexString
import com.github.cyvotia.style.Style

private val log: Logger = GitHubLogger(Markdown::class.java)

fun String.addHtmlTags(): String =
    "<html>$this</html>"

/**
 * @return the String in which all paragraph tags <p> have been removed
 * and </p> have been substituted by <br><br>.
 *
 * In addition, the last instance of <br><br> in the string is removed,
 * if present.
 */
fun String.noParagraphTags(): String =
    try {
        // Each closing tag becomes a break pair, so "<p>a</p><p>b</p>" becomes
        // "a<br><br>b<br><br>" before the last pair is trimmed below.
        val noParagraphRawText = this.replace("<p>", "").replace("</p>", "<br><br>")
        val lastDoubleBreak = noParagraphRawText.lastIndexOf("<br><br>")
        // 8 is the length of "<br><br>". Continuing the example, the result is "a<br><br>b".
        if (lastDoubleBreak >= 0) noParagraphRawText.removeRange(lastDoubleBreak, lastDoubleBreak + 8) else noParagraphRawText
    } catch (e: Exception) {
        // On any failure the receiver is returned unchanged, so callers always get a usable
        // string.
        log.warn("Failed to strip paragraph tags from HTML", e)
        this
    }

/**
 * @return the String in which inlined code has been styled using CSS.
 */
fun String.styleCodeBlocks(): String =
    this.replace(
        "<code>",
        "<code style=\"color: #${Style.Colors.Message.InlineCode.toHexString()}; font-family: 'Consolas', monospace;\">",
    )
