package com.intellij.openapi.editor.actions
// Stand-in for the IntelliJ Platform's IncrementalFindAction: only the key that turns the find bar off for an editor.

import com.intellij.openapi.util.Key

class IncrementalFindAction {
    companion object {
        @JvmField
        val SEARCH_DISABLED: Key<Boolean> = Key.create("EDITOR_SEARCH_DISABLED")
    }
}
