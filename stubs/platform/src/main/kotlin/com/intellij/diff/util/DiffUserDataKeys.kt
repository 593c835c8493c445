package com.intellij.diff.util
// Stand-in for the IntelliJ Platform's DiffUserDataKeys: the keys the plugin sets on a diff request; not the real platform.
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Key

object DiffUserDataKeys {
    @JvmField val DO_NOT_IGNORE_WHITESPACES: Key<Boolean> = Key.create("Diff.DoNotIgnoreWhitespaces")
    @JvmField val CONTEXT_ACTIONS: Key<List<AnAction>> = Key.create("Diff.ContextActions")
}
