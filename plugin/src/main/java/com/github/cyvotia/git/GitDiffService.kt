/*
 * Builds git-style unified diff text from the changes captured in the commit dialog. getChanges
 * turns each included change, and each unversioned file that is not a directory, into one string
 * through diff. diff writes the headers, then groups ComparisonManager's line fragments into hunks
 * with context. Paths are made relative by stripping the first VCS root, a missing side becomes
 * /dev/null, and the size limit is applied only after every diff is built.
 */
package com.github.cyvotia.git

import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.DumbProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.ContentRevision

/**
 * Unified diffs (three lines of context) of the changes included in a commit, with paths relative to
 * the first VCS root. A file whose diff is longer than [MAX_DIFF_LENGTH] characters is left out.
 */
@Service(Service.Level.PROJECT)
class GitDiffService(private val project: Project) {
    companion object {
        const val MAX_DIFF_LENGTH = 50_000
        private const val CONTEXT = 3

        fun getInstance(project: Project): GitDiffService = project.service()
    }

    /** Reads file contents: call it inside a read action. */
    fun getChanges(capturedData: CapturedCommitData): DiffResult {
        // Null when the project has no VCS roots; then, and for a file outside this first root,
        // paths stay absolute.
        val root = ProjectLevelVcsManager.getInstance(project).allVcsRoots.firstOrNull()?.path?.path
        val diffs = capturedData.includedChanges.map { change ->
            diff(relative(root, change.beforeRevision?.file), relative(root, change.afterRevision?.file),
                text(change.beforeRevision), text(change.afterRevision))
        } + capturedData.includedUnversionedFiles.filterNot { it.isDirectory }.map { file ->
            diff(null, relative(root, file), null, file.ioFile.takeIf { it.isFile }?.readText() ?: "")
        }
        if (diffs.isEmpty()) return DiffResult.NoChanges
        val kept = diffs.filter { it.length <= MAX_DIFF_LENGTH }
        return if (kept.isEmpty()) DiffResult.AllChangesOmitted else DiffResult.Success(kept)
    }

    private fun relative(root: String?, file: FilePath?): String? =
        file?.path?.let { if (root != null) it.removePrefix("$root/") else it }

    private fun text(revision: ContentRevision?): String? =
        if (revision == null) null else revision.content ?: ""

    private fun lines(text: String?): List<String> =
        if (text.isNullOrEmpty()) emptyList() else text.removeSuffix("\n").split('\n')

    private fun diff(oldPath: String?, newPath: String?, before: String?, after: String?): String {
        val a = oldPath ?: newPath
        val b = newPath ?: oldPath
        val out = StringBuilder("diff --git a/$a b/$b\n")
        out.append("--- ").append(if (before == null) "/dev/null" else "a/$a").append('\n')
        out.append("+++ ").append(if (after == null) "/dev/null" else "b/$b").append('\n')
        val old = lines(before)
        val new = lines(after)
        val fragments = ComparisonManager.getInstance()
            .compareLines(before ?: "", after ?: "", ComparisonPolicy.DEFAULT, DumbProgressIndicator.INSTANCE)
        var i = 0
        while (i < fragments.size) {
            var j = i
            while (j + 1 < fragments.size && fragments[j + 1].startLine1 - fragments[j].endLine1 <= 2 * CONTEXT) j++
            val s1 = maxOf(0, fragments[i].startLine1 - CONTEXT)
            val e1 = minOf(old.size, fragments[j].endLine1 + CONTEXT)
            val s2 = maxOf(0, fragments[i].startLine2 - CONTEXT)
            val e2 = minOf(new.size, fragments[j].endLine2 + CONTEXT)
            // Starts are written 1-based, except that an empty side keeps its 0-based start as git
            // does. Example: a new three-line file has s1 = e1 = 0 and s2 = 0, e2 = 3, giving "@@
            // -0,0 +1,3 @@".
            out.append("@@ -${if (e1 == s1) s1 else s1 + 1},${e1 - s1} +${if (e2 == s2) s2 else s2 + 1},${e2 - s2} @@\n")
            var line = s1
            for (k in i..j) {
                val f = fragments[k]
                // The unchanged old lines before each fragment are context; after the fragment,
                // reading continues from its endLine1.
                while (line < f.startLine1) out.append(' ').append(old[line++]).append('\n')
                for (l in f.startLine1 until minOf(f.endLine1, old.size)) out.append('-').append(old[l]).append('\n')
                for (l in f.startLine2 until minOf(f.endLine2, new.size)) out.append('+').append(new[l]).append('\n')
                line = f.endLine1
            }
            // Trailing context after the hunk's last fragment, up to e1.
            while (line < e1) out.append(' ').append(old[line++]).append('\n')
            i = j + 1
        }
        return out.toString()
    }
}
