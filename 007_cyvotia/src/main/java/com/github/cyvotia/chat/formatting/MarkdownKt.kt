/*
 * Wraps a string in html tags, as toHtml does for its output.
 */
@file:JvmName("MarkdownKt")

package com.github.cyvotia.chat.formatting

internal fun String.addHtmlTags() = "<html>$this</html>"
