/*
 * Counts lines added and deleted between two texts by running IntelliJ's line comparison and
 * summing the line spans of the fragments it returns. Empty inputs are answered directly without
 * the diff engine. Otherwise the comparison either runs under a time limit or runs to completion.
 * A time-out or any exception collapses the result to (0, 0), and calculateSync is the path with
 * no time limit.
 */
package com.github.cyvotia.diff

import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.fragments.LineFragment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.DumbProgressIndicator
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.BackgroundTaskUtil

/**
 * Utility object for calculating diff statistics (lines added/removed) using IntelliJ's built-in diff tools.
 */
object DiffStatsCalculator {

    private val logger = Logger.getInstance(DiffStatsCalculator::class.java)

    /**
     * Calculate diff statistics between original and updated content using IntelliJ's diff engine.
     *
     * @param originalContent The original content (before changes)
     * @param updatedContent The updated content (after changes, or proposed changes)
     * @param timeoutMs Maximum time to wait for diff computation in milliseconds. Set to 0 or less for no timeout.
     * @return Pair of (linesAdded, linesDeleted)
     */
    fun calculate(
        originalContent: String,
        updatedContent: String,
        timeoutMs: Long = 200L
    ): Pair<Int, Int> {
        // Handle empty content cases
        if (originalContent.isEmpty() && updatedContent.isEmpty()) {
            return Pair(0, 0)
        }

        // Reached only when updatedContent is non-empty, so every line of it counts as added; for
        // example "a\nb" splits into 2 lines, giving (2, 0).
        if (originalContent.isEmpty()) {
            // All content is new
            val lines = if (updatedContent.isEmpty()) 0 else updatedContent.lines().size
            return Pair(lines, 0)
        }

        // Here originalContent is non-empty, so all of its lines count as deleted and none as
        // added.
        if (updatedContent.isEmpty()) {
            // All content is deleted
            val lines = originalContent.lines().size
            return Pair(0, lines)
        }

        return try {
            // A positive timeoutMs runs the comparison through tryComputeFast with a cancellable
            // progress indicator; a null result means it did not finish within the limit.
            val fragments: List<LineFragment>? = if (timeoutMs > 0) {
                // Try fast computation with timeout
                BackgroundTaskUtil.tryComputeFast({ indicator: ProgressIndicator ->
                    ComparisonManager.getInstance().compareLines(
                        originalContent,
                        updatedContent,
                        ComparisonPolicy.DEFAULT,
                        indicator
                    )
                }, timeoutMs)
            } else {
                // No timeout - compute synchronously with dumb progress indicator
                ComparisonManager.getInstance().compareLines(
                    originalContent,
                    updatedContent,
                    ComparisonPolicy.DEFAULT,
                    DumbProgressIndicator.INSTANCE
                )
            }

            // A time-out reports (0, 0), the same pair that identical inputs produce, so callers
            // see no difference between the two cases.
            if (fragments == null) {
                // Computation timed out
                return Pair(0, 0)
            }

            var linesAdded = 0
            var linesDeleted = 0

            for (fragment in fragments) {
                val linesRemoved = fragment.endLine1 - fragment.startLine1
                val linesInserted = fragment.endLine2 - fragment.startLine2
                linesDeleted += linesRemoved
                linesAdded += linesInserted
            }

            Pair(linesAdded, linesDeleted)
        } catch (e: Exception) {
            // Any failure in the comparison is logged and reported as no change instead of
            // reaching the caller.
            logger.warn("Failed to calculate diff stats: ${e.message}", e)
            Pair(0, 0)
        }
    }

    /**
     * Convenience method to calculate diff stats synchronously without timeout.
     * Use this when you know the content is not too large.
     *
     * @param originalContent The original content
     * @param updatedContent The updated content
     * @return Pair of (linesAdded, linesDeleted)
     */
    fun calculateSync(originalContent: String, updatedContent: String): Pair<Int, Int> {
        // A zero timeout selects the branch that compares on the calling thread with
        // DumbProgressIndicator, so large inputs block the caller until the comparison is done.
        return calculate(originalContent, updatedContent, timeoutMs = 0)
    }
}
