// Stand-in for the IntelliJ Platform's Kotlin UI DSL Cell: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.gridLayout.Gaps
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.dsl.gridLayout.VerticalAlign
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.ValidationInfoBuilder
import java.awt.event.ItemEvent
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/** One component in a row, with its alignment, gaps, label, comment and bindings. */
open class Cell<out T : JComponent> internal constructor(val component: T, internal val row: Row) {
    internal var alignX: AlignX = AlignX.LEFT
    internal var alignY: AlignY = AlignY.CENTER
    internal var resizable = false
    internal var gaps: Gaps? = null
    internal var rightGap: RightGap? = null
    internal var label: JLabel? = null
    internal var labelPosition = LabelPosition.LEFT
    internal var commentComponent: JComponent? = null
    internal var wrapper: JComponent? = null

    private val ctx: DslBuildContext get() = row.parent.ctx

    fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

    fun align(align: Align): Cell<T> = apply {
        align.x?.let { alignX = it }
        align.y?.let { alignY = it }
    }

    fun horizontalAlign(horizontalAlign: HorizontalAlign): Cell<T> = align(
        when (horizontalAlign) {
            HorizontalAlign.LEFT -> AlignX.LEFT
            HorizontalAlign.CENTER -> AlignX.CENTER
            HorizontalAlign.RIGHT -> AlignX.RIGHT
            HorizontalAlign.FILL -> AlignX.FILL
        })

    fun verticalAlign(verticalAlign: VerticalAlign): Cell<T> = align(
        when (verticalAlign) {
            VerticalAlign.TOP -> AlignY.TOP
            VerticalAlign.CENTER -> AlignY.CENTER
            VerticalAlign.BOTTOM -> AlignY.BOTTOM
            VerticalAlign.FILL -> AlignY.FILL
        })

    fun resizableColumn(): Cell<T> = apply { resizable = true }
    fun gap(rightGap: RightGap): Cell<T> = apply { this.rightGap = rightGap }
    fun customize(customGaps: Gaps): Cell<T> = apply { gaps = customGaps }
    fun customize(customGaps: UnscaledGaps): Cell<T> = apply { gaps = customGaps.toGaps() }

    fun label(label: String, position: LabelPosition = LabelPosition.LEFT): Cell<T> = label(JLabel(label), position)
    fun label(label: JLabel, position: LabelPosition = LabelPosition.LEFT): Cell<T> = apply {
        this.label = label; labelPosition = position; label.labelFor = component
    }

    fun comment(comment: String?, maxLineLength: Int = DEFAULT_COMMENT_WIDTH, action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE): Cell<T> = apply {
        commentComponent = if (comment == null) null else Row.createComment(comment, maxLineLength, action)
    }

    fun text(text: String): Cell<T> = apply {
        when (val c = component) {
            is JTextComponent -> c.text = text
            is JLabel -> c.text = text
            is AbstractButton -> c.text = text
        }
    }

    fun columns(columns: Int): Cell<T> = apply { (component as? javax.swing.JTextField)?.columns = columns }
    fun focused(): Cell<T> = apply { component.addHierarchyListener { if (component.isShowing) component.requestFocusInWindow() } }
    fun accessibleName(name: String): Cell<T> = apply { component.accessibleContext.accessibleName = name }
    fun accessibleDescription(description: String): Cell<T> = apply { component.accessibleContext.accessibleDescription = description }
    /**
     * The group name is ignored here, so each cell keeps its own width. In the platform, all cells
     * in one width group get the same width.
     */
    fun widthGroup(group: String): Cell<T> = this

    fun visible(isVisible: Boolean): Cell<T> = apply {
        component.isVisible = isVisible; label?.isVisible = isVisible; commentComponent?.isVisible = isVisible; wrapper?.isVisible = isVisible
    }
    fun enabled(isEnabled: Boolean): Cell<T> = apply {
        component.isEnabled = isEnabled; label?.isEnabled = isEnabled; commentComponent?.isEnabled = isEnabled
    }
    fun visibleIf(predicate: ComponentPredicate): Cell<T> = apply { visible(predicate()); predicate.addListener { visible(it) } }
    fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply { enabled(predicate()); predicate.addListener { enabled(it) } }

    /** Calls [listener] with the component whenever its value changes (text, selection, item). */
    fun onChanged(listener: (T) -> Unit): Cell<T> = apply {
        when (val c = component) {
            is JTextComponent -> c.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = listener(component)
                override fun removeUpdate(e: DocumentEvent) = listener(component)
                override fun changedUpdate(e: DocumentEvent) = listener(component)
            })
            is AbstractButton -> c.addItemListener { listener(component) }
            is JComboBox<*> -> c.addItemListener { if (it.stateChange == ItemEvent.SELECTED) listener(component) }
            else -> component.addPropertyChangeListener { listener(component) }
        }
    }

    fun onApply(callback: () -> Unit): Cell<T> = apply { ctx.applies += callback }
    fun onReset(callback: () -> Unit): Cell<T> = apply { ctx.resets += callback }
    fun onIsModified(callback: () -> Boolean): Cell<T> = apply { ctx.modifieds += callback }

    /** Binds the component's value to [prop]: set now and on reset, written back on apply. */
    fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T> = apply {
        componentSet(component, prop.get())
        ctx.resets += { componentSet(component, prop.get()) }
        ctx.applies += { prop.set(componentGet(component)) }
        ctx.modifieds += { componentGet(component) != prop.get() }
    }

    fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
        val builder = ValidationInfoBuilder(component)
        ctx.validationsOnApply += { if (component.isShowing || component.isVisible) builder.callback(component) else null }
    }

    fun validationOnInput(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
        val builder = ValidationInfoBuilder(component)
        ctx.validationsOnInput += { builder.callback(component) }
    }

    fun errorOnApply(message: String, condition: (T) -> Boolean): Cell<T> =
        validationOnApply { if (condition(it)) error(message) else null }

    companion object {
        const val DEFAULT_COMMENT_WIDTH = 70
    }
}
