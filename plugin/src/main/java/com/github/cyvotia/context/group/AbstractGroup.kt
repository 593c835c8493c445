/*
 * Defines a named, searchable group of lookup items whose selected item resolves to a file that is
 * passed to a callback.
 */
package com.github.cyvotia.context.group

import com.github.cyvotia.context.LookupItem
import com.intellij.openapi.vfs.VirtualFile

interface AbstractGroup {
    val id: String
    val displayName: String

    fun search(query: String): List<LookupItem>

    fun handleSelection(item: LookupItem, callback: (VirtualFile) -> Unit)
}
