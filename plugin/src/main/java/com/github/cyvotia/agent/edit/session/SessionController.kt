package com.github.cyvotia.agent.edit.session

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Controls one edit session of a project, and its working set: the files a request may change, the content an
 * answer proposes for them and the diffs that show it.
 */
interface SessionController : com.github.cyvotia.edit.session.SessionController {
    val project: Project

    fun addWorkingSetItem(file: VirtualFile)

    fun markWorkingSetItemUpdated(file: VirtualFile, newContent: String)

    fun showDiff(file: VirtualFile, forceNewDiffView: Boolean)
}
