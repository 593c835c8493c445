// Stand-in for the IntelliJ Platform's PopupFactoryImpl: a plain host implementation, not the real platform.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.ui.popup.ListPopupStep
import java.awt.Color
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.event.HyperlinkListener

class PopupFactoryImpl : JBPopupFactory() {
    override fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
        ComponentPopupBuilderImpl(content, preferableFocusComponent)

    override fun <T> createListPopup(step: ListPopupStep<T>): ListPopup = ListPopupImpl(step)

    override fun createActionGroupPopup(
        title: String?,
        actionGroup: ActionGroup,
        dataContext: DataContext,
        selectionAidMethod: ActionSelectionAid?,
        showDisabledActions: Boolean,
    ): ListPopup = ListPopupImpl(ActionGroupPopupStep(title, actionGroup, dataContext, selectionAidMethod, showDisabledActions))

    override fun createBalloonBuilder(content: JComponent): BalloonBuilder = BalloonBuilderImpl(content)

    override fun createHtmlTextBalloonBuilder(htmlContent: String, icon: Icon?, fillColor: Color?, listener: HyperlinkListener?): BalloonBuilder {
        val pane = JEditorPane("text/html", htmlContent)
        pane.isEditable = false
        pane.isOpaque = false
        if (listener != null) pane.addHyperlinkListener(listener)
        val content: JComponent = if (icon == null) pane else javax.swing.JPanel(java.awt.BorderLayout(6, 0)).apply {
            isOpaque = false
            add(javax.swing.JLabel(icon), java.awt.BorderLayout.WEST)
            add(pane, java.awt.BorderLayout.CENTER)
        }
        return BalloonBuilderImpl(content).apply { if (fillColor != null) setFillColor(fillColor) }
    }
}
