/*
 * One front-matter key: its YAML name, help text and whether optional.
 */
package com.github.cyvotia.customization.lang.agent

class AgentFileFrontMatterField(
    val name: String,
    val description: String,
    val optional: Boolean = true,
)
