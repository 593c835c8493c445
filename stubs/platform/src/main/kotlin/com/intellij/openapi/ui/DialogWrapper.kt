// Stand-in for the IntelliJ Platform's DialogWrapper: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.border.Border

/**
 * A dialog: subclasses give the center panel (and optionally actions / south panel) and call [init].
 * OK validates (DialogPanel validations and [doValidate]), then [doOKAction] applies DialogPanels and closes with [OK_EXIT_CODE].
 */
abstract class DialogWrapper protected constructor(
    protected val myProject: Project?,
    private val parentComponent: Component?,
    canBeParent: Boolean,
) : Disposable {
    protected constructor(project: Project?) : this(project, null, true)
    protected constructor(project: Project?, canBeParent: Boolean) : this(project, null, canBeParent)
    protected constructor(canBeParent: Boolean) : this(null, null, canBeParent)
    protected constructor(parent: Component?, canBeParent: Boolean) : this(null, parent, canBeParent)

    private val dialog: JDialog = JDialog(findOwner(parentComponent), "", java.awt.Dialog.ModalityType.APPLICATION_MODAL)
    private val root = JPanel(BorderLayout())
    private val errorLabel = JLabel().apply { foreground = java.awt.Color(0xDB3B4B); isVisible = false }
    private val buttons = HashMap<Action, JButton>()
    private var doNotAsk: DoNotAskOption? = null
    private var doNotAskBox: JCheckBox? = null
    private var centerPanel: JComponent? = null
    private var disposed = false
    private var okText: String? = null
    private var cancelText: String? = null

    var exitCode: Int = CANCEL_EXIT_CODE
        private set

    /** OK is refused while a field is invalid: the validation runs before [doOKAction], which subclasses may override. */
    protected val myOKAction: Action = object : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent) {
            // Warnings are dropped and never shown in this stub, unlike the platform, which
            // displays them without blocking OK.
            val errors = doValidateAll().filter { !it.warning }
            if (errors.isNotEmpty()) {
                // Every error is joined into the one label above the buttons in this stub, unlike
                // the platform, which marks each invalid field and shows its message beside that
                // field.
                setErrorText(errors.joinToString("; ") { it.message })
                errors.first().component?.requestFocusInWindow()
                return
            }
            setErrorText(null)
            doOKAction()
        }
    }.also { it.putValue(DEFAULT_ACTION, true) }
    protected val myCancelAction: Action = object : AbstractAction("Cancel") {
        override fun actionPerformed(e: ActionEvent) = doCancelAction()
    }

    init {
        dialog.defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = doCancelAction()
        })
        dialog.contentPane = root
        dialog.rootPane.registerKeyboardAction({ doCancelAction() }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        dialogs[dialog] = this
    }

    /** Builds the dialog's content; subclasses call it at the end of their constructor. */
    protected open fun init() {
        root.removeAll()
        root.border = createContentPaneBorder()
        createNorthPanel()?.let { root.add(it, BorderLayout.NORTH) }
        centerPanel = createCenterPanel()
        centerPanel?.let { root.add(it, BorderLayout.CENTER) }
        val south = JPanel(BorderLayout())
        south.isOpaque = false
        south.add(errorLabel, BorderLayout.NORTH)
        createSouthPanel()?.let { south.add(it, BorderLayout.CENTER) }
        root.add(south, BorderLayout.SOUTH)
        // A size set before init() is kept where the content needs no more. Such a dialog is not packed: packing makes
        // its window, and without a window manager the X server's late report of the packed size could undo the resize.
        val sizeSet = dialog.size
        if (sizeSet.width == 0 && sizeSet.height == 0) dialog.pack()
        val needed = dialog.preferredSize
        dialog.setSize(maxOf(sizeSet.width, needed.width), maxOf(sizeSet.height, needed.height))
        dialog.setLocationRelativeTo(dialog.owner)
    }

    protected abstract fun createCenterPanel(): JComponent?
    protected open fun createNorthPanel(): JComponent? = null
    protected open fun createContentPaneBorder(): Border? = BorderFactory.createEmptyBorder(12, 12, 8, 12)
    protected open fun createActions(): Array<Action> = arrayOf(getOKAction(), getCancelAction())
    protected open fun createLeftSideActions(): Array<Action> = emptyArray()

    /** Buttons for [createActions] (right) and [createLeftSideActions] (left), plus the "do not ask" box. */
    protected open fun createSouthPanel(): JComponent? {
        val panel = JPanel(BorderLayout())
        panel.border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
        val left = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))
        doNotAsk?.takeIf { it.canBeHidden() }?.let { option ->
            val box = JCheckBox(option.getDoNotShowMessage(), !option.isToBeShown())
            doNotAskBox = box
            left.add(box)
        }
        createLeftSideActions().forEach { left.add(button(it)) }
        val right = JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0))
        createActions().forEach { right.add(button(it)) }
        panel.add(left, BorderLayout.WEST)
        panel.add(right, BorderLayout.EAST)
        return panel
    }

    private fun button(action: Action): JButton {
        val b = JButton(action)
        if (action === myOKAction && okText != null) b.text = okText
        if (action === myCancelAction && cancelText != null) b.text = cancelText
        if (action.getValue(DEFAULT_ACTION) == true) dialog.rootPane.defaultButton = b
        buttons[action] = b
        return b
    }

    open fun getOKAction(): Action = myOKAction

    /** An action of this dialog's button row; [doAction] runs when it is performed. */
    protected abstract inner class DialogWrapperAction(name: String) : AbstractAction(name) {
        override fun actionPerformed(e: ActionEvent) = doAction(e)
        protected abstract fun doAction(e: ActionEvent)
    }
    open fun getCancelAction(): Action = myCancelAction
    val okAction: Action get() = getOKAction()
    @get:JvmName("cancelActionProperty")
    val cancelAction: Action get() = getCancelAction()

    protected fun getButton(action: Action): JButton? = buttons[action]

    fun setOKButtonText(text: String) { okText = text; myOKAction.putValue(Action.NAME, text) }
    fun setCancelButtonText(text: String) { cancelText = text; myCancelAction.putValue(Action.NAME, text) }
    fun setOKActionEnabled(isEnabled: Boolean) { myOKAction.isEnabled = isEnabled }
    fun isOKActionEnabled(): Boolean = myOKAction.isEnabled

    var title: String?
        get() = dialog.title
        set(value) { dialog.title = value ?: "" }

    var isModal: Boolean
        get() = dialog.isModal
        set(value) { dialog.isModal = value }
    fun setResizable(resizable: Boolean) { dialog.isResizable = resizable }
    fun setSize(width: Int, height: Int) { dialog.setSize(width, height) }
    fun setUndecorated(undecorated: Boolean) { if (!dialog.isDisplayable) dialog.isUndecorated = undecorated }
    /**
     * Has an empty body in this stub, so closing the window always runs doCancelAction, unlike the
     * platform, where this setting decides whether the window's close button closes the dialog.
     */
    fun setCrossClosesWindow(crossCloses: Boolean) {}
    fun setDoNotAskOption(option: DoNotAskOption?) { doNotAsk = option }

    val window: Window get() = dialog
    val rootPane: JRootPane get() = dialog.rootPane
    val contentPane: java.awt.Container get() = dialog.contentPane
    val contentPanel: JComponent get() = root
    val isDisposed: Boolean get() = disposed
    val isShowing: Boolean get() = dialog.isShowing
    fun toFront() = dialog.toFront()
    val size: Dimension get() = dialog.size
    fun pack() = dialog.pack()
    fun getOwner(): Window? = dialog.owner

    /** The component focused when the dialog opens, if a subclass names one. */
    @JvmField
    protected var myPreferredFocusedComponent: JComponent? = null

    open fun getPreferredFocusedComponent(): JComponent? =
        myPreferredFocusedComponent ?: (centerPanel as? DialogPanel)?.preferredFocusedComponent

    /** Extra validation of subclasses; null means valid. */
    protected open fun doValidate(): ValidationInfo? = null
    protected open fun doValidateAll(): List<ValidationInfo> =
        ((centerPanel as? DialogPanel)?.validateAll() ?: emptyList()) + listOfNotNull(doValidate())

    protected fun setErrorText(text: String?) {
        errorLabel.text = text
        errorLabel.isVisible = !text.isNullOrEmpty()
        if (dialog.isShowing) dialog.pack()
    }

    /**
     * Has an empty body in this stub, so doValidate runs only when OK is pressed, unlike the
     * platform, which starts validating repeatedly while the user types.
     */
    protected fun initValidation() {}

    /** Applies DialogPanels and closes with OK (the OK button has validated the fields first). */
    protected open fun doOKAction() {
        (centerPanel as? DialogPanel)?.apply()
        close(OK_EXIT_CODE)
    }

    open fun doCancelAction() {
        if (doNotAsk?.shouldSaveOptionsOnCancel() == true) saveDoNotAsk(CANCEL_EXIT_CODE)
        close(CANCEL_EXIT_CODE)
    }

    private fun saveDoNotAsk(code: Int) {
        val option = doNotAsk ?: return
        val box = doNotAskBox ?: return
        option.setToBeShown(!box.isSelected, code)
    }

    fun close(exitCode: Int, isOk: Boolean) = close(exitCode)

    open fun close(exitCode: Int) {
        this.exitCode = exitCode
        if (exitCode == OK_EXIT_CODE) saveDoNotAsk(exitCode)
        dialog.isVisible = false
        dispose()
    }

    /** Shows the dialog (blocking while it is modal). */
    open fun show() {
        if (dialog.contentPane.componentCount == 0) init()
        getPreferredFocusedComponent()?.let { c -> SwingUtilities.invokeLater { c.requestFocusInWindow() } }
        dialog.isVisible = true
    }

    fun showAndGet(): Boolean {
        show()
        return exitCode == OK_EXIT_CODE
    }

    fun isOK(): Boolean = exitCode == OK_EXIT_CODE

    override fun dispose() {
        if (disposed) return
        disposed = true
        dialogs.remove(dialog)
        dialog.dispose()
    }

    fun disposeIfNeeded() { if (!disposed) dispose() }

    /** The option behind a "Do not ask again" check box. */
    interface DoNotAskOption {
        fun isToBeShown(): Boolean
        fun setToBeShown(toBeShown: Boolean, exitCode: Int)
        fun canBeHidden(): Boolean
        fun shouldSaveOptionsOnCancel(): Boolean
        fun getDoNotShowMessage(): String

        abstract class Adapter : DoNotAskOption {
            abstract fun rememberChoice(isSelected: Boolean, exitCode: Int)
            open fun isSelectedByDefault(): Boolean = false
            override fun isToBeShown(): Boolean = true
            override fun setToBeShown(toBeShown: Boolean, exitCode: Int) = rememberChoice(!toBeShown, exitCode)
            override fun canBeHidden(): Boolean = true
            override fun shouldSaveOptionsOnCancel(): Boolean = false
            override fun getDoNotShowMessage(): String = "Don't ask again"
        }
    }

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
        const val CLOSE_EXIT_CODE = CANCEL_EXIT_CODE
        const val NEXT_USER_EXIT_CODE = 2
        const val DEFAULT_ACTION = "DefaultAction"
        /**
         * Is never read by this stub, unlike the platform, which focuses the button of an action
         * that carries this key.
         */
        const val FOCUSED_ACTION = "FocusedAction"

        private val dialogs = java.util.WeakHashMap<Window, DialogWrapper>()

        /** The DialogWrapper whose window holds [component]. */
        @JvmStatic fun findInstance(component: Component?): DialogWrapper? {
            var c = component
            while (c != null) {
                if (c is Window) dialogs[c]?.let { return it }
                c = c.parent
            }
            return null
        }

        @JvmStatic fun findInstanceFromFocus(): DialogWrapper? =
            findInstance(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)

        internal fun findOwner(parent: Component?): Window? {
            if (parent != null) return parent as? Window ?: SwingUtilities.getWindowAncestor(parent)
            return KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
                ?: Frame.getFrames().firstOrNull { it.isVisible }
        }
    }
}
