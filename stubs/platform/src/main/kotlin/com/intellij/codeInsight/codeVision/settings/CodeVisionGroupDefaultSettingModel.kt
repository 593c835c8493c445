// Stand-in for the IntelliJ Platform's CodeVisionGroupDefaultSettingModel: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision.settings

import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.lang.Language

/** The settings of a group whose preview is [previewText] in [previewLanguage], shown with the group's [providers]. */
open class CodeVisionGroupDefaultSettingModel(
    override val name: String,
    groupId: String,
    override val description: String?,
    val previewLanguage: Language?,
    isEnabled: Boolean,
    val providers: List<CodeVisionProvider<*>>,
) : CodeVisionGroupSettingModel(isEnabled, groupId)
