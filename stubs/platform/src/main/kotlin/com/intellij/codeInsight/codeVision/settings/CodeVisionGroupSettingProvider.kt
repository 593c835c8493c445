// Stand-in for the IntelliJ Platform's CodeVisionGroupSettingProvider: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision.settings

import com.intellij.codeInsight.codeVision.CodeVisionProvider

/** Names a group of lenses on the Code Vision settings (extension `config.codeVisionGroupSettingProvider`). */
interface CodeVisionGroupSettingProvider {
    val groupId: String
    val groupName: String
    val description: String

    fun createSettingsModel(isEnabled: Boolean, providers: List<CodeVisionProvider<*>>): CodeVisionGroupSettingModel =
        CodeVisionGroupDefaultSettingModel(groupName, groupId, description, null, isEnabled, providers)
}
