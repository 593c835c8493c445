// Stand-in for the IntelliJ Platform's AbstractCommitWorkflowHandler: a plain host implementation, not the real platform.
package com.intellij.vcs.commit

/** Drives a commit from its UI [ui]. */
abstract class AbstractCommitWorkflowHandler<W : Any, U : CommitWorkflowUi> {
    abstract val workflow: W
    abstract val ui: U
}
