/*
 * Flattens a resolved MCP prompt into its text plus the image and resource files it carries.
 */
package com.github.cyvotia.template

import com.intellij.openapi.vfs.VirtualFile

/**
 * The image and resource lists default to empty.
 */
class ResolvedMcpPrompt(
    textPrompt: McpPrompt.Text,
    imagePrompts: List<McpPrompt.Image> = emptyList(),
    resourcePrompts: List<McpPrompt.Resource> = emptyList()
) {
    val text: String = textPrompt.text
    val images: List<VirtualFile> = imagePrompts.map { it.image }
    val resources: List<VirtualFile> = resourcePrompts.map { it.resource }
}
