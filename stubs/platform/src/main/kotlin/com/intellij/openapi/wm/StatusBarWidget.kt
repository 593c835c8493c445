// Stand-in for the IntelliJ Platform's StatusBarWidget: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import javax.swing.Icon

interface StatusBarWidget : Disposable {
    fun ID(): String
    fun getPresentation(): WidgetPresentation? = null
    fun install(statusBar: StatusBar) {}
    override fun dispose() {}

    interface WidgetPresentation {
        fun getTooltipText(): String? = null
        fun getShortcutText(): String? = null
        fun getClickConsumer(): Consumer<MouseEvent>? = null
    }

    interface IconPresentation : WidgetPresentation {
        fun getIcon(): Icon?
    }

    interface TextPresentation : WidgetPresentation {
        fun getText(): String
        fun getAlignment(): Float = 0f
    }

    interface MultipleTextValuesPresentation : WidgetPresentation {
        fun getSelectedValue(): String?
        fun getIcon(): Icon? = null
        fun getPopup(): Any? = null
    }

    enum class PlatformType { DEFAULT, MAC }
}
