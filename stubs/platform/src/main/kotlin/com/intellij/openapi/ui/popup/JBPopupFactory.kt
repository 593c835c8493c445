// Stand-in for the IntelliJ Platform's JBPopupFactory: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.popup.PopupFactoryImpl
import java.awt.Color
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.event.HyperlinkListener

/** Makes popups, list popups, action popups and balloons. */
abstract class JBPopupFactory {
    enum class ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }

    abstract fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder
    abstract fun <T> createListPopup(step: ListPopupStep<T>): ListPopup
    abstract fun createActionGroupPopup(
        title: String?,
        actionGroup: ActionGroup,
        dataContext: DataContext,
        selectionAidMethod: ActionSelectionAid?,
        showDisabledActions: Boolean,
    ): ListPopup
    abstract fun createBalloonBuilder(content: JComponent): BalloonBuilder
    abstract fun createHtmlTextBalloonBuilder(htmlContent: String, icon: Icon?, fillColor: Color?, listener: HyperlinkListener?): BalloonBuilder

    companion object {
        /**
         * One PopupFactoryImpl is made on first use and kept, while the real getInstance fetches
         * the application service.
         */
        private val factory: JBPopupFactory by lazy { PopupFactoryImpl() }
        @JvmStatic fun getInstance(): JBPopupFactory = factory
    }
}
