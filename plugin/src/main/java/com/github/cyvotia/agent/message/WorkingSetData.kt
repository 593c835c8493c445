package com.github.cyvotia.agent.message

import com.intellij.openapi.vfs.VirtualFile

/** A file the turn changed: its content before the turn and the content the agent proposed. */
data class WorkingSetData(
    val file: VirtualFile,
    val originalContent: String,
    val content: String,
)
