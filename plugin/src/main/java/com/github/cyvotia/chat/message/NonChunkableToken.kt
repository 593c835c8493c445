package com.github.cyvotia.chat.message

/**
 * Text that the type writer prints whole instead of splitting it across chunks.
 */
enum class NonChunkableToken(val pattern: Regex) {
    JSDOC_ANNOTATION(Regex("@[A-Za-z]+")),
}

/**
 * One occurrence of a token in a text; [endIndex] is inclusive.
 */
data class NonChunkableTokenMatch(val token: String, val startIndex: Int, val endIndex: Int)

fun NonChunkableTokens(vararg tokens: NonChunkableToken): Set<NonChunkableToken> = tokens.toSet()

/**
 * The occurrences of all tokens in [text], in text order, without overlaps.
 */
fun Set<NonChunkableToken>.find(text: String): List<NonChunkableTokenMatch> {
    val matches = flatMap { token -> token.pattern.findAll(text).toList() }.sortedBy { it.range.first }
    val result = mutableListOf<NonChunkableTokenMatch>()
    for (match in matches) {
        if (result.isEmpty() || match.range.first > result.last().endIndex) {
            result.add(NonChunkableTokenMatch(match.value, match.range.first, match.range.last))
        }
    }
    return result
}
