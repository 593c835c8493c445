// Stand-in for the IntelliJ Platform's LineFragment: a plain host implementation, not the real platform.
package com.intellij.diff.fragments

/** A changed block: lines [startLine1, endLine1) of the first text became lines [startLine2, endLine2) of the second. */
open class LineFragment(
    val startLine1: Int, val endLine1: Int, val startLine2: Int, val endLine2: Int,
    val startOffset1: Int, val endOffset1: Int, val startOffset2: Int, val endOffset2: Int,
) {
    override fun toString(): String = "LineFragment([$startLine1,$endLine1) -> [$startLine2,$endLine2))"
}
