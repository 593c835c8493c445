// Stand-in for the IntelliJ Platform's OrderEnumerator: a plain host implementation (no libraries, no SDK), not the real platform.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile

class OrderEnumerator internal constructor(private val sourceRoots: Array<VirtualFile>) {
    fun withoutSdk(): OrderEnumerator = this
    fun withoutLibraries(): OrderEnumerator = this
    fun withoutDepModules(): OrderEnumerator = this
    fun productionOnly(): OrderEnumerator = this
    fun librariesOnly(): OrderEnumerator = OrderEnumerator(emptyArray())
    fun sources(): OrderEnumerator = this
    fun classes(): OrderEnumerator = OrderEnumerator(emptyArray())
    val roots: Array<VirtualFile> get() = sourceRoots
    fun withoutModuleSourceEntries(): OrderEnumerator = this
    fun recursively(): OrderEnumerator = this
    fun forEachLibrary(processor: (com.intellij.openapi.roots.libraries.Library) -> Boolean) {}
}
