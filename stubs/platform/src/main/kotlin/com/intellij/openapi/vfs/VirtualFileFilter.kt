// Stand-in for the IntelliJ Platform's VirtualFileFilter: a plain host implementation, not the real platform.
package com.intellij.openapi.vfs

fun interface VirtualFileFilter {
    fun accept(file: VirtualFile): Boolean

    companion object {
        @JvmField val ALL: VirtualFileFilter = VirtualFileFilter { true }
        @JvmField val NONE: VirtualFileFilter = VirtualFileFilter { false }
    }
}
