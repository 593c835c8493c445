// Stand-in for the IntelliJ Platform's EditorTextFieldProvider: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.lang.Language
import com.intellij.openapi.project.Project

/** Makes [EditorTextField]s for a language with a set of [EditorCustomization]s. */
open class EditorTextFieldProvider {
    fun getEditorField(language: Language?, project: Project, features: Iterable<EditorCustomization?>): EditorTextField {
        val field = EditorTextField(null, project, language?.associatedFileType, false, false)
        for (f in features) if (f != null) field.addSettingsProvider { f.customize(it) }
        return field
    }

    companion object {
        private val provider = EditorTextFieldProvider()
        @JvmStatic fun getInstance(): EditorTextFieldProvider = provider
    }
}
