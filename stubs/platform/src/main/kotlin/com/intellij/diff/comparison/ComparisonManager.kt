// Stand-in for the IntelliJ Platform's ComparisonManager: a plain host implementation (a line LCS), not the real platform.
package com.intellij.diff.comparison

import com.intellij.diff.fragments.LineFragment
import com.intellij.openapi.progress.ProgressIndicator

class ComparisonManager private constructor() {
    /** The changed line blocks between [text1] and [text2] (longest common subsequence of lines). */
    fun compareLines(text1: CharSequence, text2: CharSequence, policy: ComparisonPolicy, indicator: ProgressIndicator): List<LineFragment> {
        val a = lines(text1); val b = lines(text2)
        val ka = a.map { key(it.text, policy) }; val kb = b.map { key(it.text, policy) }
        val n = a.size; val m = b.size
        val lcs = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) {
            indicator.checkCanceled()
            for (j in m - 1 downTo 0) lcs[i][j] = if (ka[i] == kb[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        }
        val out = ArrayList<LineFragment>()
        var i = 0; var j = 0; var s1 = -1; var s2 = -1
        fun flush() {
            if (s1 < 0) return
            out += LineFragment(s1, i, s2, j, offset(a, s1, text1), offset(a, i, text1), offset(b, s2, text2), offset(b, j, text2))
            s1 = -1; s2 = -1
        }
        while (i < n || j < m) {
            if (i < n && j < m && ka[i] == kb[j]) { flush(); i++; j++; continue }
            if (s1 < 0) { s1 = i; s2 = j }
            if (j < m && (i >= n || lcs[i][j + 1] >= lcs[i + 1][j])) j++ else i++
        }
        flush()
        return out
    }

    private class Line(val text: String, val start: Int)

    /**
     * Text is split at each '\n' with no empty last line, so "a\nb\n" gives two lines and "" none,
     * where the platform counts three lines and one.
     */
    private fun lines(t: CharSequence): List<Line> {
        if (t.isEmpty()) return emptyList()
        val out = ArrayList<Line>(); var start = 0
        for (k in t.indices) if (t[k] == '\n') { out += Line(t.substring(start, k), start); start = k + 1 }
        if (start < t.length) out += Line(t.substring(start), start)
        return out
    }

    private fun offset(lines: List<Line>, index: Int, t: CharSequence): Int = if (index < lines.size) lines[index].start else t.length

    private fun key(s: String, policy: ComparisonPolicy): String = when (policy) {
        ComparisonPolicy.DEFAULT -> s
        ComparisonPolicy.TRIM_WHITESPACES -> s.trim()
        ComparisonPolicy.IGNORE_WHITESPACES -> s.filterNot { it.isWhitespace() }
    }

    companion object {
        private val theInstance = ComparisonManager()
        @JvmStatic fun getInstance(): ComparisonManager = theInstance
    }
}
