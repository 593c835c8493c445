/*
 * One file-edit auto-approve rule: a glob pattern, whether matching edits are approved without
 * asking, and a note for the settings table.
 */
package com.github.cyvotia.lang.agent.commands

import com.intellij.util.xmlb.annotations.Attribute

data class FileSafetyRule(
    @Attribute("pattern") var pattern: String = "",
    @Attribute("autoApprove") var isAutoApprove: Boolean = false,
    @Attribute("description") var description: String? = "",
)
