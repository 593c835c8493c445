// Stand-in for the IntelliJ Platform's VirtualFileWindow: a plain host implementation, not the real platform.
package com.intellij.injected.editor

import com.intellij.openapi.vfs.VirtualFile

/** The file of a language injected into a range of another file ([delegate]). */
interface VirtualFileWindow {
    val delegate: VirtualFile
}
