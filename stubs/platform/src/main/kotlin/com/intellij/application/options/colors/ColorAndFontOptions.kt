// Stand-in for the IntelliJ Platform's ColorAndFontOptions: a plain host implementation, not the real platform.
package com.intellij.application.options.colors

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.options.ex.Settings

/** The Editor | Color Scheme settings page. */
class ColorAndFontOptions {
    companion object {
        const val ID: String = "reference.settingsdialog.IDE.editor.colors"

        /**
         * Selects the color scheme page in the open settings dialog (from [context]), for the attribute
         * [attributeDisplayName] of the group [groupDisplayName]. Returns false when no settings dialog or page is there.
         */
        @JvmStatic
        fun selectOrEditColor(context: DataContext, attributeDisplayName: String?, groupDisplayName: String?): Boolean {
            val settings = Settings.KEY.getData(context) ?: return false
            val page = settings.find(ID) ?: return false
            lastSelected = listOfNotNull(groupDisplayName, attributeDisplayName).joinToString(" / ")
            settings.select(page)
            return true
        }

        /** "group / attribute" of the last selection (what the page would highlight). */
        @JvmStatic
        var lastSelected: String? = null
            private set
    }
}
