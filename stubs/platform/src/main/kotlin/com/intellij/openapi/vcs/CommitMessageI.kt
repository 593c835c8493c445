// Stand-in for the IntelliJ Platform's CommitMessageI: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs

/** Something holding the commit message being written. */
interface CommitMessageI {
    var commitMessage: String?
}
