/*
 * Extension functions on the Kotlin UI DSL Cell let builder chains set a component's size, font,
 * border, colours, gaps, alignment, listeners, enabled state and scroll bar policy without leaving
 * the chain. Each one changes the cell or its component and returns a cell, and the narrowed
 * return types decide which of these calls can follow in the chain.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.Spacing
import com.github.cyvotia.ui.component.border
import com.github.cyvotia.ui.component.font
import com.github.cyvotia.ui.component.minimumSize
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.component.onTextChange
import com.github.cyvotia.ui.component.preferredSize
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.VerticalAlign
import java.awt.Font
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants
import javax.swing.border.Border

/**
 * Each dimension defaults to the component's current minimum, so minimumSize(height = 50) on a
 * component whose minimum is 80x20 passes 80 and 50 on, and only the height changes.
 */
public fun Cell<out JComponent>.minimumSize(
    width: Int = this.component.minimumSize.width,
    height: Int = this.component.minimumSize.height
): Cell<JComponent> {
    return applyToComponent {
        minimumSize(width, height)
    }
}

/**
 * Same default rule as minimumSize, but read from the preferred size, so only the named dimension
 * changes.
 */
public fun Cell<out JComponent>.preferredSize(
    width: Int = this.component.preferredSize.width,
    height: Int = this.component.preferredSize.height
): Cell<JComponent> {
    return applyToComponent {
        preferredSize(width, height)
    }
}

public fun Cell<out JComponent>.font(font: Font): Cell<JComponent> {
    return applyToComponent {
        font(font)
    }
}

/**
 * The Spacing block runs on a fresh Spacing and its result replaces the cell's gaps; gaps already
 * on the cell are not merged in.
 */
public fun Cell<out JComponent>.gaps(init: Spacing.() -> Unit): Cell<JComponent> {
    return customize(Spacing().apply(init).toGaps())
}

/**
 * An empty block leaves every Spacing value at its default.
 */
public fun Cell<out JComponent>.noGaps(): Cell<JComponent> {
    return gaps { }
}

public fun Cell<out JComponent>.horizontalAlignCenter(): Cell<JComponent> {
    return horizontalAlign(HorizontalAlign.CENTER)
}

public fun Cell<out JComponent>.horizontalAlignFill(): Cell<JComponent> {
    return horizontalAlign(HorizontalAlign.FILL)
}

public fun Cell<out JComponent>.horizontalAlignLeft(): Cell<JComponent> {
    return horizontalAlign(HorizontalAlign.LEFT)
}

public fun Cell<out JComponent>.horizontalAlignRight(): Cell<JComponent> {
    return horizontalAlign(HorizontalAlign.RIGHT)
}

public fun Cell<out JComponent>.verticalAlignFill(): Cell<JComponent> {
    return verticalAlign(VerticalAlign.FILL)
}

public fun Cell<out JComponent>.border(border: Border?): Cell<JComponent> {
    return applyToComponent {
        border(border)
    }
}

/**
 * Colours are set on the component at once; a null background leaves the current background as it
 * is.
 */
public fun Cell<out JComponent>.colored(foreground: JBColor, background: JBColor? = null): Cell<JComponent> {
    component.foreground = foreground
    if (background != null) component.background = background
    return this
}

public fun Cell<out JBCheckBox>.onChange(onChange: (JBCheckBox) -> Unit): Cell<JBCheckBox> {
    component.onChange(onChange)
    return this
}

public fun Cell<out JBTextField>.onTextChange(onTextChange: (JBTextField) -> Unit): Cell<JBTextField> {
    component.onTextChange(onTextChange)
    return this
}

/**
 * Read-only is done by disabling the checkbox, which also greys it out and stops the user from
 * toggling it.
 */
public fun Cell<out JBCheckBox>.readOnly(isReadOnly: Boolean): Cell<JBCheckBox> {
    component.isEnabled = !isReadOnly
    return this
}

/**
 * AS_NEEDED shows the bar only while the content is wider than the viewport.
 */
public fun Cell<out JBScrollPane>.horizontalScrollBarAsNeeded(): Cell<JBScrollPane> {
    return applyToComponent {
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
    }
}

public fun Cell<out JBScrollPane>.verticalScrollBarAsNeeded(): Cell<JBScrollPane> {
    return applyToComponent {
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    }
}
