// Stand-in for the IntelliJ Platform's VcsFileRevision: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs.history

import java.util.Date

/** One commit of the history. */
class VcsFileRevision(val revisionNumber: String, val author: String?, val revisionDate: Date?, val commitMessage: String?)
