// Stand-in for the IntelliJ Platform's VcsRoot: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.VirtualFile

class VcsRoot(val vcs: AbstractVcs?, val path: VirtualFile)
