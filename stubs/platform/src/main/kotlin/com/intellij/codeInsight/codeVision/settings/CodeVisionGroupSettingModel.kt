// Stand-in for the IntelliJ Platform's CodeVisionGroupSettingModel: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision.settings

/** One group of lenses on the Code Vision settings: its name, description and whether it is shown. */
abstract class CodeVisionGroupSettingModel(var isEnabled: Boolean, val id: String) {
    abstract val name: String
    abstract val description: String?
    open val previewText: String? get() = null
}
