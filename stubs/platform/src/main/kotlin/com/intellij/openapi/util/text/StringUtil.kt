// Stand-in for the IntelliJ Platform's StringUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic
    fun convertLineSeparators(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')

    @JvmStatic
    fun convertLineSeparators(text: String, newSeparator: String): String = convertLineSeparators(text).replace("\n", newSeparator)

    @JvmStatic
    fun escapeXmlEntities(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

    @JvmStatic
    fun nullize(s: String?): String? = if (s.isNullOrEmpty()) null else s

    @JvmStatic
    fun nullize(s: String?, nullizeSpaces: Boolean): String? = if (s == null || s.isEmpty() || (nullizeSpaces && s.isBlank())) null else s

    @JvmStatic
    fun substringAfter(text: String, subString: String): String? {
        val i = text.indexOf(subString)
        return if (i < 0) null else text.substring(i + subString.length)
    }

    @JvmStatic
    fun substringBefore(text: String, subString: String): String? {
        val i = text.indexOf(subString)
        return if (i < 0) null else text.substring(0, i)
    }

    @JvmStatic
    fun splitLines(text: String): Array<String> = convertLineSeparators(text).split('\n').toTypedArray()

    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()

    @JvmStatic
    fun isEmptyOrSpaces(s: CharSequence?): Boolean = s.isNullOrBlank()

    @JvmStatic
    fun notNullize(s: String?): String = s ?: ""

    /**
     * Escapes only backslash, newline, tab and double quote; the platform version also escapes \r,
     * \b, \f and other control characters.
     */
    @JvmStatic
    fun escapeStringCharacters(s: String): String = s.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t").replace("\"", "\\\"")

    @JvmStatic
    fun trimEnd(s: String, suffix: String): String = s.removeSuffix(suffix)

    @JvmStatic
    fun trimStart(s: String, prefix: String): String = s.removePrefix(prefix)

    @JvmStatic
    fun countChars(text: CharSequence, c: Char): Int = text.count { it == c }

    /**
     * Appends "es" after a trailing s and "s" otherwise, so "entry" gives "entrys", whereas the
     * platform's pluralize applies English rules and gives "entries".
     */
    @JvmStatic
    fun pluralize(word: String): String = if (word.endsWith("s")) word + "es" else word + "s"

    @JvmStatic
    fun pluralize(word: String, count: Int): String = if (count == 1) word else pluralize(word)

    @JvmStatic
    fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }

    @JvmStatic
    fun join(strings: Collection<String?>, separator: String): String = strings.joinToString(separator) { it ?: "" }

    @JvmStatic
    fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
        if (text.length <= maxLength) return text
        val prefix = (maxLength - suffixLength - 1).coerceAtLeast(0)
        return text.take(prefix) + "…" + text.takeLast(suffixLength)
    }

    @JvmStatic
    fun stripHtml(html: String, convertBreaks: Boolean): String {
        val t = if (convertBreaks) html.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n") else html
        return t.replace(Regex("<[^>]*>"), "")
    }
}
