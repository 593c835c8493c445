/*
 * Extends UI DSL cells with shorter calls for alignment and gaps. It also passes sizing, font,
 * border, scroll-bar and check-box settings to the component-level extensions in the component
 * package. Every function returns a cell, so the calls can be chained while building a row.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.Spacing
import com.github.cyvotia.ui.component.border
import com.github.cyvotia.ui.component.font
import com.github.cyvotia.ui.component.horizontalScrollBarAsNeeded
import com.github.cyvotia.ui.component.minimumSize
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.component.preferredSize
import com.github.cyvotia.ui.component.verticalScrollBarAsNeeded
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.VerticalAlign

import java.awt.Font

import javax.swing.JComponent
import javax.swing.border.Border

/**
 * Any size argument left out defaults to the component's current minimum, so minimumSize(height =
 * 40) sets only the height and keeps the width.
 */
fun Cell<JComponent>.minimumSize(width: Int = component.minimumSize.width, height: Int = component.minimumSize.height): Cell<JComponent> =
    applyToComponent {
        this.minimumSize(width, height)
    }

fun Cell<JComponent>.preferredSize(width: Int = component.preferredSize.width, height: Int = component.preferredSize.height): Cell<JComponent> =
    applyToComponent {
        this.preferredSize(width, height)
    }

fun Cell<JComponent>.font(font: Font): Cell<JComponent> =
    applyToComponent {
        this.font(font)
    }

/**
 * The init block configures a fresh Spacing, and its toGaps result becomes the cell's gaps.
 */
fun Cell<JComponent>.gaps(init: Spacing.() -> Unit): Cell<JComponent> {
    return customize(Spacing().apply(init).toGaps())
}

fun Cell<JComponent>.noGaps(): Cell<JComponent> {
    return gaps {
        all(0)
    }
}

fun Cell<JComponent>.horizontalAlignCenter(): Cell<JComponent> = horizontalAlign(HorizontalAlign.CENTER)

fun Cell<JComponent>.horizontalAlignFill(): Cell<JComponent> = horizontalAlign(HorizontalAlign.FILL)

fun Cell<JComponent>.horizontalAlignLeft(): Cell<JComponent> = horizontalAlign(HorizontalAlign.LEFT)

fun Cell<JComponent>.horizontalAlignRight(): Cell<JComponent> = horizontalAlign(HorizontalAlign.RIGHT)

fun Cell<JComponent>.verticalAlignFill(): Cell<JComponent> = verticalAlign(VerticalAlign.FILL)

fun Cell<JComponent>.border(border: Border?) : Cell<JComponent> = applyToComponent {
    this.border(border)
}

/**
 * The listener is attached to the wrapped box, but the cell is returned, so the chain stays at the
 * cell level.
 */
fun Cell<JBCheckBox>.onChange(onChange: (JBCheckBox) -> Unit): Cell<JBCheckBox> {
    component.onChange(onChange)
    return this
}

/**
 * Read-only is done by disabling the box, so passing true also blocks toggling by the user, and
 * false enables the box again.
 */
fun Cell<JBCheckBox>.readOnly(isReadOnly: Boolean): Cell<JBCheckBox> {
    component.isEnabled = !isReadOnly
    return this
}

fun Cell<JBScrollPane>.horizontalScrollBarAsNeeded(): Cell<JBScrollPane> = applyToComponent {
    this.horizontalScrollBarAsNeeded()
}

fun Cell<JBScrollPane>.verticalScrollBarAsNeeded(): Cell<JBScrollPane> = applyToComponent {
    this.verticalScrollBarAsNeeded()
}
