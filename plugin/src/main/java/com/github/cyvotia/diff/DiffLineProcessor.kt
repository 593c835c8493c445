/*
 * First fills a table of common-subsequence lengths from the ends backwards. Then it walks both
 * lists forwards and uses the table to choose between adding and removing. Additions are buffered
 * until the next unchanged line or the end, so they follow the removals they replace.
 */
package com.github.cyvotia.diff

/** Computes a line diff (longest common subsequence); removed lines come before the lines added in their place. */
object DiffLineProcessor {
    fun generateDiffLines(oldLines: List<String>, newLines: List<String>): List<DiffLine> {
        val n = oldLines.size
        val m = newLines.size
        val common = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
            // common[i][j] is the longest common subsequence length of oldLines from i and
            // newLines from j; row n and column m stay 0.
            common[i][j] = if (oldLines[i] == newLines[j]) common[i + 1][j + 1] + 1 else maxOf(common[i + 1][j], common[i][j + 1])
        }
        val result = mutableListOf<DiffLine>()
        val added = mutableListOf<DiffLine>()
        var i = 0
        var j = 0
        while (i < n || j < m) {
            when {
                i < n && j < m && oldLines[i] == newLines[j] -> {
                    result.addAll(added).also { added.clear() }
                    result.add(DiffLine(DiffLineType.UNCHANGED, oldLines[i++])).also { j++ }
                }
                // Ties favour adding. For old [a] and new [b], both table values are 0, so b is
                // buffered and then a is removed, giving REMOVED a, ADDED b.
                j < m && (i == n || common[i][j + 1] >= common[i + 1][j]) -> added.add(DiffLine(DiffLineType.ADDED, newLines[j++]))
                else -> result.add(DiffLine(DiffLineType.REMOVED, oldLines[i++]))
            }
        }
        return result + added
    }

    fun areAllDiffLinesUnchanged(lines: List<DiffLine>): Boolean = lines.all { it.type == DiffLineType.UNCHANGED }
}
