// Stand-in for the IntelliJ Platform's AbstractVcs: a plain host implementation (git only), not the real platform.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.history.VcsHistoryProvider

open class AbstractVcs(val project: Project, val name: String) {
    open val displayName: String get() = name
    open val vcsHistoryProvider: VcsHistoryProvider? get() = VcsHistoryProvider()
    override fun toString(): String = name
}
