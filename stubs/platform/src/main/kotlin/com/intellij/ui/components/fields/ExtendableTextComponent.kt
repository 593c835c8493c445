// Stand-in for the IntelliJ Platform's ExtendableTextComponent: a plain host implementation, not the real platform.
package com.intellij.ui.components.fields

import javax.swing.Icon

/** A text component with icons (extensions) inside it, before or after the text. */
interface ExtendableTextComponent {
    fun getExtensions(): List<Extension>
    fun setExtensions(extensions: Collection<Extension>)
    fun addExtension(extension: Extension)
    fun removeExtension(extension: Extension)

    interface Extension {
        fun getIcon(hovered: Boolean): Icon?
        fun isIconBeforeText(): Boolean = false
        fun getIconGap(): Int = 2
        fun getTooltip(): String? = null
        fun getActionOnClick(): Runnable? = null

        companion object {
            @JvmStatic fun create(icon: Icon, tooltip: String?, action: Runnable?): Extension = create(icon, icon, tooltip, action)
            @JvmStatic fun create(icon: Icon, hoverIcon: Icon, tooltip: String?, action: Runnable?): Extension = object : Extension {
                override fun getIcon(hovered: Boolean): Icon = if (hovered) hoverIcon else icon
                override fun getTooltip(): String? = tooltip
                override fun getActionOnClick(): Runnable? = action
            }
        }
    }
}
