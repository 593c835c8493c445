/*
 * Holds an offset range and the text to put there.
 */
package com.github.cyvotia.inline

data class ReplaceAfterInsertion(val startOffset: Int, val endOffset: Int, val replaceWith: String)
