package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * Data class representing a single file reference item.
 */
data class ReferenceStyleItem(
    val name: String,
    val icon: Icon,
    val isDirectory: Boolean = false,
    val filePath: String? = null,
    val virtualFile: VirtualFile? = null,
    val lineNumber: Int? = null
)
