/*
 * Pairs a file with a mutable change state, which starts as NoChange.
 */
package com.github.cyvotia.agent.session

import com.intellij.openapi.vfs.VirtualFile

data class WorkingSetItem(
    val file: VirtualFile,
    var state: WorkingSetItemState = WorkingSetItemState.NoChange,
)
