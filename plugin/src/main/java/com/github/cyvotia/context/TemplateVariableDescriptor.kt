package com.github.cyvotia.context

/**
 * A variable of an MCP resource URI template that the user fills in before the resource is read.
 */
data class TemplateVariableDescriptor(
    val name: String,
    val required: Boolean,
)
