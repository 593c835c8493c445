// Stand-in for the IntelliJ Platform's VcsDataKeys: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.vcs.changes.Change

object VcsDataKeys {
    @JvmField val COMMIT_MESSAGE_CONTROL: DataKey<CommitMessageI> = DataKey.create("COMMIT_MESSAGE_CONTROL")
    /** The commit's workflow handler (an AbstractCommitWorkflowHandler). */
    @JvmField val COMMIT_WORKFLOW_HANDLER: DataKey<Any> = DataKey.create("Vcs.CommitWorkflowHandler")
    @JvmField val CHANGES: DataKey<Array<Change>> = DataKey.create("vcs.Change")
    @JvmField val SELECTED_CHANGES: DataKey<Array<Change>> = DataKey.create("ChangeListView.SelectedChange")
}
