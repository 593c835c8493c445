// Stand-in for the IntelliJ Platform's LookupManager: a plain host implementation, not the real platform.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

/** Keeps the code-completion popup open in each editor; the host has none unless one is shown. */
object LookupManager {
    private val active = ConcurrentHashMap<Editor, Lookup>()

    @JvmStatic
    fun getActiveLookup(editor: Editor?): Lookup? = editor?.let { active[it] }

    @JvmStatic
    fun setActiveLookup(editor: Editor, lookup: Lookup?) {
        if (lookup == null) active.remove(editor) else active[editor] = lookup
    }
}
