// Stand-in for the IntelliJ Platform's Messages: a plain host implementation (modal JOptionPane dialogs), not the real platform.
package com.intellij.openapi.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField

/** Modal message boxes. Button results: YES/OK = 0, NO = 1, CANCEL = 2 (or -1 when closed). */
object Messages {
    const val OK = 0
    const val YES = 0
    const val NO = 1
    const val CANCEL = 2

    @JvmStatic fun getQuestionIcon(): Icon = AllIcons.General.QuestionDialog
    @JvmStatic fun getWarningIcon(): Icon = AllIcons.General.WarningDialog
    @JvmStatic fun getErrorIcon(): Icon = AllIcons.General.ErrorDialog
    @JvmStatic fun getInformationIcon(): Icon = AllIcons.General.InformationDialog

    /**
     * The project argument is ignored, so every project overload opens over the owner that
     * DialogWrapper.findOwner(null) gives, while the real platform places the dialog over that
     * project's window.
     */
    private fun parent(project: Project?): Component? = DialogWrapper.findOwner(null)

    /** Shows [options] as buttons; returns the chosen index, or -1 when closed. */
    @JvmStatic fun showDialog(parent: Component?, message: String?, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int =
        JOptionPane.showOptionDialog(parent ?: DialogWrapper.findOwner(null), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
            icon, options, options.getOrNull(defaultOptionIndex))
    @JvmStatic fun showDialog(project: Project?, message: String?, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int =
        showDialog(parent(project), message, title, options, defaultOptionIndex, icon)
    @JvmStatic fun showDialog(message: String?, title: String?, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int =
        showDialog(null as Component?, message, title, options, defaultOptionIndex, icon)

    private fun answer(index: Int, count: Int): Int = when {
        index < 0 -> if (count == 3) CANCEL else NO
        else -> index
    }

    @JvmStatic @JvmOverloads fun showYesNoDialog(project: Project?, message: String?, title: String?, icon: Icon? = getQuestionIcon()): Int =
        showYesNoDialog(project, message, title, "Yes", "No", icon)
    @JvmStatic fun showYesNoDialog(project: Project?, message: String?, title: String?, yesText: String, noText: String, icon: Icon?): Int =
        answer(showDialog(project, message, title, arrayOf(yesText, noText), 0, icon), 2)
    @JvmStatic @JvmOverloads fun showYesNoDialog(parent: Component?, message: String?, title: String?, icon: Icon? = getQuestionIcon()): Int =
        answer(showDialog(parent, message, title, arrayOf("Yes", "No"), 0, icon), 2)
    @JvmStatic fun showYesNoDialog(message: String?, title: String?, icon: Icon?): Int = showYesNoDialog(null as Project?, message, title, icon)
    @JvmStatic fun showYesNoDialog(message: String?, title: String?, yesText: String, noText: String, icon: Icon?): Int =
        showYesNoDialog(null as Project?, message, title, yesText, noText, icon)

    @JvmStatic fun showYesNoCancelDialog(project: Project?, message: String?, title: String?, yesText: String, noText: String, cancelText: String, icon: Icon?): Int =
        answer(showDialog(project, message, title, arrayOf(yesText, noText, cancelText), 0, icon), 3)
    @JvmStatic fun showYesNoCancelDialog(project: Project?, message: String?, title: String?, icon: Icon?): Int =
        showYesNoCancelDialog(project, message, title, "Yes", "No", "Cancel", icon)

    @JvmStatic fun showOkCancelDialog(project: Project?, message: String?, title: String?, okText: String, cancelText: String, icon: Icon?): Int =
        if (showDialog(project, message, title, arrayOf(okText, cancelText), 0, icon) == 0) OK else CANCEL
    @JvmStatic fun showOkCancelDialog(message: String?, title: String?, okText: String, cancelText: String, icon: Icon?): Int =
        showOkCancelDialog(null as Project?, message, title, okText, cancelText, icon)
    @JvmStatic fun showOkCancelDialog(parent: Component?, message: String?, title: String?, okText: String, cancelText: String, icon: Icon?): Int =
        if (showDialog(parent, message, title, arrayOf(okText, cancelText), 0, icon) == 0) OK else CANCEL

    @JvmStatic fun showMessageDialog(project: Project?, message: String?, title: String?, icon: Icon?) { showDialog(project, message, title, arrayOf("OK"), 0, icon) }
    @JvmStatic fun showMessageDialog(parent: Component?, message: String?, title: String?, icon: Icon?) { showDialog(parent, message, title, arrayOf("OK"), 0, icon) }

    @JvmStatic fun showErrorDialog(project: Project?, message: String?, title: String?) = showMessageDialog(project, message, title, getErrorIcon())
    @JvmStatic fun showErrorDialog(parent: Component?, message: String?, title: String?) = showMessageDialog(parent, message, title, getErrorIcon())
    @JvmStatic fun showErrorDialog(message: String?, title: String?) = showMessageDialog(null as Project?, message, title, getErrorIcon())
    @JvmStatic fun showWarningDialog(project: Project?, message: String?, title: String?) = showMessageDialog(project, message, title, getWarningIcon())
    @JvmStatic fun showWarningDialog(parent: Component?, message: String?, title: String?) = showMessageDialog(parent, message, title, getWarningIcon())
    @JvmStatic fun showWarningDialog(message: String?, title: String?) = showMessageDialog(null as Project?, message, title, getWarningIcon())
    @JvmStatic fun showInfoMessage(project: Project?, message: String?, title: String?) = showMessageDialog(project, message, title, getInformationIcon())
    @JvmStatic fun showInfoMessage(parent: Component?, message: String?, title: String?) = showMessageDialog(parent, message, title, getInformationIcon())
    @JvmStatic fun showInfoMessage(message: String?, title: String?) = showMessageDialog(null as Project?, message, title, getInformationIcon())

    /** Asks for a line of text; null when cancelled. A [validator] keeps the dialog open until canClose. */
    @JvmStatic fun showInputDialog(parent: Component?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
        var value = initialValue
        while (true) {
            val result = JOptionPane.showInputDialog(parent ?: DialogWrapper.findOwner(null), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, value) as String?
                ?: return null
            // A rejected input closes the dialog and shows a new one holding the rejected text,
            // while the real platform keeps one dialog open and disables OK while checkInput is
            // false.
            if (validator == null || (validator.checkInput(result) && validator.canClose(result))) return result
            value = result
        }
    }
    @JvmStatic fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?, validator: InputValidator?): String? =
        showInputDialog(parent(project), message, title, icon, initialValue, validator)
    @JvmStatic fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?): String? =
        showInputDialog(project, message, title, icon, null, null)
    @JvmStatic fun showInputDialog(parent: Component?, message: String?, title: String?, icon: Icon?): String? =
        showInputDialog(parent, message, title, icon, null, null)
    @JvmStatic fun showInputDialog(message: String?, title: String?, icon: Icon?): String? =
        showInputDialog(null as Component?, message, title, icon, null, null)

    /** Asks for a secret in a password field; null when cancelled. */
    @JvmStatic fun showPasswordDialog(project: Project?, message: String?, title: String?, icon: Icon?): String? {
        val field = JPasswordField(30)
        // The field takes the focus when the dialog gets it (JOptionPane gives it to OK then), so the secret is typed into it.
        field.addHierarchyListener {
            if (field.isShowing) javax.swing.SwingUtilities.getWindowAncestor(field)?.addWindowFocusListener(object : java.awt.event.WindowAdapter() {
                override fun windowGainedFocus(e: java.awt.event.WindowEvent) { javax.swing.SwingUtilities.invokeLater { field.requestFocusInWindow() } }
            })
        }
        val panel = JPanel(BorderLayout()).apply { add(JLabel(message), BorderLayout.NORTH); add(field, BorderLayout.CENTER) }
        val result = JOptionPane.showConfirmDialog(parent(project), panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon)
        return if (result == JOptionPane.OK_OPTION) String(field.password) else null
    }
}
