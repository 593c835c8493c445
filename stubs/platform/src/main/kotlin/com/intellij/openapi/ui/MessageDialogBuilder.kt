// Stand-in for the IntelliJ Platform's MessageDialogBuilder: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel

/** Fluent yes/no, ok/cancel and yes/no/cancel questions with an optional "do not ask again" box. */
abstract class MessageDialogBuilder<T : MessageDialogBuilder<T>> protected constructor(protected val title: String, protected val message: String) {
    protected var yesText: String? = null
    protected var noText: String? = null
    protected var cancelText: String? = null
    protected var icon: Icon? = Messages.getQuestionIcon()
    protected var doNotAskOption: DialogWrapper.DoNotAskOption? = null

    @Suppress("UNCHECKED_CAST") private fun self(): T = this as T
    fun yesText(text: String): T = self().also { yesText = text }
    fun noText(text: String): T = self().also { noText = text }
    fun cancelText(text: String): T = self().also { cancelText = text }
    fun icon(icon: Icon?): T = self().also { this.icon = icon }
    fun asWarning(): T = icon(Messages.getWarningIcon())
    fun doNotAsk(option: DialogWrapper.DoNotAskOption?): T = self().also { doNotAskOption = option }
    /**
     * Ignores the help id in this stub, unlike the platform, which adds a Help button for it.
     */
    fun help(helpId: String?): T = self()

    /** Shows the buttons; returns the chosen index (-1 when closed) and saves the do-not-ask choice. */
    protected fun showButtons(parent: Component?, buttons: Array<String>): Int {
        val option = doNotAskOption
        if (option != null && option.canBeHidden() && !option.isToBeShown()) return 0
        var box: JCheckBox? = null
        val content: Any = if (option != null && option.canBeHidden()) JPanel(java.awt.BorderLayout()).apply {
            add(JLabel("<html>${message.replace("\n", "<br>")}</html>"), java.awt.BorderLayout.CENTER)
            box = JCheckBox(option.getDoNotShowMessage()).also { add(it, java.awt.BorderLayout.SOUTH) }
        } else message
        val index = JOptionPane.showOptionDialog(parent ?: DialogWrapper.findOwner(null), content, title, JOptionPane.DEFAULT_OPTION,
            JOptionPane.PLAIN_MESSAGE, icon, buttons, buttons[0])
        val checked = box?.isSelected == true
        if (option != null && (index == 0 || option.shouldSaveOptionsOnCancel())) option.setToBeShown(!checked, if (index == 0) DialogWrapper.OK_EXIT_CODE else DialogWrapper.CANCEL_EXIT_CODE)
        return index
    }

    class YesNo internal constructor(title: String, message: String) : MessageDialogBuilder<YesNo>(title, message) {
        /**
         * Ignores the project in this stub, unlike the platform, which places the dialog on that
         * project's window.
         */
        fun ask(project: Project?): Boolean = ask(null as Component?)
        fun ask(parent: Component?): Boolean = showButtons(parent, arrayOf(yesText ?: "Yes", noText ?: "No")) == 0
        fun guessWindowAndAsk(): Boolean = ask(null as Component?)
    }

    class OkCancelDialogBuilder internal constructor(title: String, message: String) : MessageDialogBuilder<OkCancelDialogBuilder>(title, message) {
        fun ask(project: Project?): Boolean = ask(null as Component?)
        fun ask(parent: Component?): Boolean = showButtons(parent, arrayOf(yesText ?: "OK", noText ?: "Cancel")) == 0
        fun guessWindowAndAsk(): Boolean = ask(null as Component?)
    }

    class YesNoCancel internal constructor(title: String, message: String) : MessageDialogBuilder<YesNoCancel>(title, message) {
        /** Messages.YES, Messages.NO or Messages.CANCEL. */
        fun show(project: Project?): Int = show(null as Component?)
        fun show(parent: Component?): Int = when (showButtons(parent, arrayOf(yesText ?: "Yes", noText ?: "No", cancelText ?: "Cancel"))) {
            0 -> Messages.YES; 1 -> Messages.NO; else -> Messages.CANCEL
        }
        fun guessWindowAndAsk(): Int = show(null as Component?)
    }

    companion object {
        @JvmStatic fun yesNo(title: String, message: String): YesNo = YesNo(title, message)
        @JvmStatic fun okCancel(title: String, message: String): OkCancelDialogBuilder = OkCancelDialogBuilder(title, message)
        @JvmStatic fun yesNoCancel(title: String, message: String): YesNoCancel = YesNoCancel(title, message)
    }
}
