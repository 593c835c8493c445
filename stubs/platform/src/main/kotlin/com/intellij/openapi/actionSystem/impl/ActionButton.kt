// Stand-in for the IntelliJ Platform's ActionButton: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Toggleable
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.InputEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.beans.PropertyChangeListener
import java.util.function.Supplier
import javax.swing.JComponent

/** An icon button for an action: updates its presentation, paints hover/pressed states, performs the action on click. */
open class ActionButton(
    private val action: AnAction,
    presentation: Presentation?,
    private val place: String,
    private val minimumSize: Supplier<Dimension>,
) : JComponent(), ActionButtonComponent {
    constructor(action: AnAction, presentation: Presentation?, place: String, minimumSize: Dimension) :
        this(action, presentation, place, Supplier { minimumSize })

    protected val myPresentation: Presentation = presentation ?: action.templatePresentation.clone()
    private var myLook: ActionButtonLook = IdeaActionButtonLook()
    var look: ActionButtonLook
        get() = myLook
        @JvmName("setLookProperty") set(value) { setLook(value) }
    private var rollover = false
    private var pressed = false
    private val presentationListener = PropertyChangeListener { onPresentationChanged() }

    init {
        isOpaque = false
        isFocusable = false
        val mouse = object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { rollover = true; repaint() }
            override fun mouseExited(e: MouseEvent) { rollover = false; pressed = false; repaint() }
            override fun mousePressed(e: MouseEvent) { if (e.button == MouseEvent.BUTTON1 && isEnabled) { pressed = true; repaint() } }
            override fun mouseReleased(e: MouseEvent) {
                val wasPressed = pressed
                pressed = false; repaint()
                if (wasPressed && e.button == MouseEvent.BUTTON1 && contains(e.point)) performAction(e)
            }
        }
        addMouseListener(mouse)
        onPresentationChanged()
    }

    fun getAction(): AnAction = action
    val presentation: Presentation get() = myPresentation
    fun getPlace(): String = place
    open fun setLook(look: ActionButtonLook?) { myLook = look ?: IdeaActionButtonLook(); repaint() }
    fun isSelected(): Boolean = Toggleable.isSelected(myPresentation)
    fun click() { performAction(null) }

    protected fun dataContext() = DataManager.getInstance().getDataContext(this)

    /** Runs update then, when still enabled, actionPerformed. */
    protected open fun performAction(e: InputEvent?) {
        val event = AnActionEvent.createFromInputEvent(e, place, myPresentation, dataContext())
        action.update(event)
        // actionPerformed is called directly, so AnActionListener subscribers get no before or
        // after notice from a click here; the platform button runs the action through ActionUtil
        // with those callbacks.
        if (myPresentation.isEnabled && myPresentation.isVisible) action.actionPerformed(event)
        update()
    }

    /** Refreshes the presentation through the action's update. */
    open fun update() {
        try {
            action.update(AnActionEvent.createFromInputEvent(null, place, myPresentation, dataContext()))
        } catch (_: Exception) {}
    }

    protected open fun onPresentationChanged() {
        isEnabled = myPresentation.isEnabled
        isVisible = myPresentation.isVisible
        super.setToolTipText(myPresentation.description ?: myPresentation.text)
        revalidate(); repaint()
    }

    override fun addNotify() {
        super.addNotify()
        myPresentation.addPropertyChangeListener(presentationListener)
        update()
    }

    override fun removeNotify() {
        myPresentation.removePropertyChangeListener(presentationListener)
        super.removeNotify()
    }

    override fun setToolTipText(text: String?) { super.setToolTipText(text) }
    override fun getToolTipText(event: MouseEvent?): String? = super.getToolTipText(event)

    override fun getPopState(): Int = when {
        isSelected() -> ActionButtonComponent.SELECTED
        pressed && rollover -> ActionButtonComponent.PUSHED
        rollover && isEnabled -> ActionButtonComponent.POPPED
        else -> ActionButtonComponent.NORMAL
    }

    open fun getIcon(): javax.swing.Icon? =
        if (!isEnabled) myPresentation.disabledIcon ?: myPresentation.icon else if (isSelected()) myPresentation.selectedIcon ?: myPresentation.icon else myPresentation.icon

    override fun getPreferredSize(): Dimension {
        if (isPreferredSizeSet) return super.getPreferredSize()
        val min = minimumSize.get()
        val icon = getIcon()
        val ins = insets
        return Dimension(maxOf(min.width, (icon?.iconWidth ?: 16) + 6 + ins.left + ins.right), maxOf(min.height, (icon?.iconHeight ?: 16) + 6 + ins.top + ins.bottom))
    }

    override fun getMinimumSize(): Dimension = if (isMinimumSizeSet) super.getMinimumSize() else preferredSize

    override fun paintComponent(g: Graphics) {
        val state = getPopState()
        look.paintBackground(g, this, state)
        getIcon()?.let { look.paintIcon(g, this, it) }
        look.paintBorder(g, this, state)
    }

    override fun getAccessibleContext(): javax.accessibility.AccessibleContext {
        if (accessibleContext == null) accessibleContext = object : AccessibleJComponent() {}
        return accessibleContext
    }
}
