// Stand-in for the IntelliJ Platform's VcsHistoryProvider: a plain host implementation (`git log`), not the real platform.
package com.intellij.openapi.vcs.history

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.HostGit
import com.intellij.openapi.vcs.VcsException
import java.util.Date

class VcsHistoryProvider {
    /** The last 100 commits touching [filePath] (the whole repository for its root). */
    @Throws(VcsException::class)
    fun createSessionFor(filePath: FilePath): VcsHistorySession? {
        val io = filePath.ioFile
        val dir = if (filePath.isDirectory) io else io.parentFile ?: return null
        val r = HostGit.run(dir, "log", "-n", "100", "--format=%H%x1f%an%x1f%at%x1f%B%x1e", "--", io.path)
        if (!r.ok) throw VcsException(r.stderr.trim().ifEmpty { "git log failed" })
        val revisions = r.stdout.split('\u001e').mapNotNull { rec ->
            val parts = rec.trim('\n').split('\u001f')
            if (parts.size < 4) null
            else VcsFileRevision(parts[0], parts[1], parts[2].toLongOrNull()?.let { Date(it * 1000) }, parts[3].trim())
        }
        return VcsHistorySession(revisions)
    }
}
