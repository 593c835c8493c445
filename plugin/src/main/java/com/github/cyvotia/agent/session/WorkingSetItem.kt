/*
 * Pairs a file with a mutable change state, which starts as NoChange.
 */
package com.github.cyvotia.agent.session

import com.intellij.openapi.vfs.VirtualFile

data class WorkingSetItem(
    val file: VirtualFile,
    var state: WorkingSetItemState = WorkingSetItemState.NoChange,
    val originalContent: String = "",
) {
    constructor(file: VirtualFile, originalContent: String) : this(file, WorkingSetItemState.NoChange, originalContent)

    /** The file's content when each turn that changed it began, by turn id. */
    var turnOriginalContent: Map<String, String> = emptyMap()
}
