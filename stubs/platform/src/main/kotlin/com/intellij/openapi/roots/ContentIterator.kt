// Stand-in for the IntelliJ Platform's ContentIterator: a plain host implementation, not the real platform.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile

fun interface ContentIterator {
    /** false stops the iteration. */
    fun processFile(fileOrDir: VirtualFile): Boolean
}
