package com.intellij.openapi.editor.markup
// Stand-in for the IntelliJ Platform's InspectionWidgetActionProvider: a plain host implementation, not the real platform.
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName

interface InspectionWidgetActionProvider {
    fun createAction(editor: Editor): AnAction?

    companion object {
        @JvmField val EP_NAME: ExtensionPointName<InspectionWidgetActionProvider> = ExtensionPointName.create("com.intellij.inspectionWidgetActionProvider")
    }
}
