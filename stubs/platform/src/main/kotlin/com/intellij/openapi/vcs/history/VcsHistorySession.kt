// Stand-in for the IntelliJ Platform's VcsHistorySession: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs.history

class VcsHistorySession(val revisionList: List<VcsFileRevision>) {
    val currentRevisionNumber: String? get() = revisionList.firstOrNull()?.revisionNumber
}
