// Stand-in for the IntelliJ Platform's ContentFactory: a plain host implementation, not the real platform.
package com.intellij.ui.content

import com.intellij.ui.content.impl.ContentImpl
import javax.swing.JComponent

open class ContentFactory {
    open fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
        ContentImpl(component ?: javax.swing.JPanel(), displayName, isLockable)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance(): ContentFactory = instance

        @JvmField
        val SERVICE: ContentFactory = instance
    }
}
