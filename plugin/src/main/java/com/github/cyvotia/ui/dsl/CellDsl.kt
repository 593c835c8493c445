/*
 * Extension functions on IntelliJ UI DSL `Cell` objects let form-building code size, style, align,
 * space and wire up the wrapped component in one call chain. Most of them route the change through
 * `applyToComponent` into the same-named helpers imported from `com.github.cyvotia.ui.component`.
 * They return the same cell object as a `Cell<JComponent>`, `Cell<JBCheckBox>`, `Cell<JBTextField>`
 * or `Cell<JBScrollPane>`, so later calls in the chain see a fixed type. The size setters read the
 * component's current size as their default arguments, so
 * `preferredSize(width = 200)` keeps the existing height. The listener helpers only add behaviour
 * and never remove anything that was registered earlier.
 */
package com.github.cyvotia.ui.dsl

import com.github.cyvotia.ui.Spacing
import com.github.cyvotia.ui.component.border
import com.github.cyvotia.ui.component.font
import com.github.cyvotia.ui.component.horizontalScrollBarAsNeeded
import com.github.cyvotia.ui.component.minimumSize
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.component.onTextChange
import com.github.cyvotia.ui.component.preferredSize
import com.github.cyvotia.ui.component.verticalScrollBarAsNeeded
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.VerticalAlign
import java.awt.Color
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import javax.swing.JComponent
import javax.swing.border.Border

/**
 * An extension function for `Cell<out JComponent>` that sets the `minimumSize` of the component.
 *
 * This function is a convenience DSL wrapper around the `minimumSize` function that can only
 * be used on `Cell<out JComponent>` objects. The width and height parameters can be
 * optionally specified; they default to the component's current minimum size.
 *
 * @param width The minimum width of the component. Defaults to the component's current `minimumSize.width`.
 * @param height The minimum height of the component. Defaults to the component's current `minimumSize.height`.
 *
 * @return The updated `Cell` instance with the `minimumSize` set to the specified width and height.
 *
 * Example usage:
 * ``` Kotlin
 * cell.minimumSize(width = 200, height = 150)
 * ```
 *
 * @see com.intellij.ui.dsl.builder.Cell.applyToComponent
 * @see JComponent.setMinimumSize
 */
fun Cell<out JComponent>.minimumSize(
  width: Int = component.minimumSize.width,
  height: Int = component.minimumSize.height,
): Cell<JComponent> = applyToComponent { minimumSize(width, height) }

/**
 * Sets the preferred size of the component in the Cell.
 *
 * This extension function for `Cell<out JComponent>` allows you to specify both width and height
 * when setting the `preferredSize`. By default, it uses the current `preferredSize` values of the component.
 *
 * Example usage:
 * ``` Kotlin
 * cell.preferredSize(200, 300)
 * ```
 *
 * @param width The preferred width of the component. Defaults to the component's current `preferredSize.width`.
 * @param height The preferred height of the component. Defaults to the component's current `preferredSize.height`.
 * @return The modified Cell with the updated `preferredSize`.
 */
fun Cell<out JComponent>.preferredSize(
  width: Int = component.preferredSize.width,
  height: Int = component.preferredSize.height,
): Cell<JComponent> = applyToComponent { preferredSize(width, height) }

/**
 * Sets the font for the component in the Cell.
 *
 * This extension function for `Cell<out JComponent>` allows you to set a custom font
 * on the associated component. This is useful for changing the text appearance of
 * components like `JLabel`, `JButton`, etc.
 *
 * Example usage:
 * ``` Kotlin
 * cell.font(Font("Arial", Font.BOLD, 12))
 * ```
 *
 * @param font The `Font` object to be applied to the component.
 * @return The modified Cell with the updated font.
 */
fun Cell<out JComponent>.font(font: Font): Cell<JComponent> =
  applyToComponent { font(font) }

/**
 * Creates and applies custom gaps (spacing) to the cell.
 *
 * The `gaps` extension function allows you to configure the gaps (spacing) around
 * the component in the cell using a `Spacing` object.
 *
 * The provided initializer block gives you a `Spacing` object that can be customized,
 * and this function converts it to a `Gaps` object and applies it to the cell.
 *
 * Example usage:
 * ``` Kotlin
 * cell.gaps {
 *   all(10) // Set a 10px gap on all sides
 * }
 * ```
 *
 * @param init A lambda block to configure the `Spacing` object.
 * @see com.github.cyvotia.ui.Spacing
 *
 * @return The modified Cell with the applied gaps.
 */
fun Cell<out JComponent>.gaps(init: Spacing.() -> Unit): Cell<JComponent> {
  // A fresh `Spacing` is built on every call, so the block starts from whatever `Spacing()` holds
  // by default and never sees values set by an earlier `gaps` call on this cell or any other cell.
  val spacing = Spacing()
  // The caller's block runs with `spacing` as its receiver, so `gaps { all(10) }` calls `all(10)`
  // on this instance, and `noGaps` relies on the same path with `all(0)`. This step has to run
  // before `toGaps()` below, because the conversion only picks up settings that are already
  // applied.
  spacing.init()
  // The configured `Spacing` is converted to the DSL's gaps type and handed to `customize`, whose
  // returned cell becomes this function's result.
  return customize(spacing.toGaps())
}

/**
 * Removes all gaps (spacing) around the component in the cell.
 *
 * The `noGaps` extension function sets all gaps to 0, meaning no spacing will be
 * applied around the component in the cell. It's a shorthand for using the `gaps`
 * function with no spacing.
 *
 * Example usage:
 * ``` Kotlin
 * cell.noGaps()
 * ```
 *
 * @return The modified Cell with gaps set to zero.
 */
fun Cell<out JComponent>.noGaps(): Cell<JComponent> =
  gaps { all(0) }

/**
 * Aligns the component in the exact center horizontally within the cell.
 *
 * This extension function ensures that the component is horizontally centered
 * within the given cell or grid. Useful for layouts where horizontal centering
 * is a priority.
 *
 * Example usage:
 * ``` Kotlin
 * cell.horizontalAlignCenter()
 * ```
 *
 * @return The modified Cell with horizontal center alignment.
 */
fun Cell<out JComponent>.horizontalAlignCenter(): Cell<JComponent> =
  horizontalAlign(HorizontalAlign.CENTER)

/**
 * Makes the component stretch horizontally to fill the cell width.
 *
 * Setting `horizontalAlign` to fill means the component will resize to fill
 * the available width of the cell. Useful for text fields, panels, or any
 * components that need to stretch across the container's width.
 *
 * Example usage:
 * ``` Kotlin
 * cell.horizontalAlignFill()
 * ```
 *
 * @return The modified Cell with the component filling its width.
 */
fun Cell<out JComponent>.horizontalAlignFill(): Cell<JComponent> =
  horizontalAlign(HorizontalAlign.FILL)

/**
 * Aligns the component to the left within the cell.
 *
 * Setting the horizontal alignment to left means that the component will be
 * positioned at the left edge of the cell. Useful for components like text fields,
 * labels, or smaller components that should stick to the left side.
 *
 * Example usage:
 * ``` Kotlin
 * cell.horizontalAlignLeft()
 * ```
 *
 * @return The modified Cell with the component aligned to the left.
 */
fun Cell<out JComponent>.horizontalAlignLeft(): Cell<JComponent> =
  horizontalAlign(HorizontalAlign.LEFT)

/**
 * Aligns the component to the right within the cell.
 *
 * Setting the horizontal alignment to right means that the component will be
 * positioned at the right edge of the cell.
 *
 * Example usage:
 * ``` Kotlin
 * cell.horizontalAlignRight()
 * ```
 *
 * @return The modified Cell with the component aligned to the right.
 */
fun Cell<out JComponent>.horizontalAlignRight(): Cell<JComponent> =
  horizontalAlign(HorizontalAlign.RIGHT)

/**
 * Aligns the component vertically to fill the available space.
 *
 * With `verticalAlignFill`, the component will expand vertically to fill
 * the full height of the cell or container. Helpful for panels, text areas,
 * or other components that should grow to use available space vertically.
 *
 * Example usage:
 * ``` Kotlin
 * cell.verticalAlignFill()
 * ```
 *
 * @return The modified Cell with the component filling its height.
 */
fun Cell<out JComponent>.verticalAlignFill(): Cell<JComponent> =
  verticalAlign(VerticalAlign.FILL)

/**
 * Applies a custom border to the component in the cell.
 *
 * This extension function sets the component's border to the specified
 * `javax.swing.border.Border` . It allows for fine-tuning of
 * borders such as line borders, empty borders, or compound borders.
 *
 * Example usage:
 * ``` Kotlin
 * val myBorder = BorderFactory . createLineBorder ( Color.BLACK )
 * cell.border(myBorder)
 * ```
 *
 * @param border A `javax.swing.border.Border` to be applied to the component.
 *               Can be `null` to remove the border.
 * @return The modified Cell with the applied border.
 */
fun Cell<out JComponent>.border(border: Border?): Cell<JComponent> =
  applyToComponent { border(border) }

/**
 * Sets whether the component is opaque or transparent.
 *
 * This extension function configures the opacity of the component in the cell.
 * When a component is opaque, it will paint its entire bounds, ignoring what lies
 * underneath it. If transparent, it allows background components to show through.
 *
 * For example, a `JButton` with a transparent background will still render the
 * panel background or components like a colored text field if positioned below it.
 *
 * Example usage:
 * ``` Kotlin
 * cell.opaque(false)  // Makes the component transparent
 * ```
 *
 * @param isOpaque `true` to make the component opaque, `false` for transparency.
 * @return The modified Cell with updated opacity.
 */
fun Cell<out JComponent>.opaque(isOpaque: Boolean): Cell<JComponent> =
  applyToComponent { this.isOpaque = isOpaque }

/**
 * Sets the foreground color of the component in the IntelliJ Platform UI DSL Cell.
 *
 * This extension function is designed to create a more Kotlin-friendly way to set
 * the JComponent's foreground color directly within the DSL.
 *
 * Example usage:
 * ```Kotlin
 * textField("Example")
 *   .foreground(Color.RED)
 * ```
 *
 * @param color The [Color] to be applied as the foreground color of the component.
 * @return A [Cell] containing the component with the updated foreground color.
 */
fun Cell<out JComponent>.foreground(color: Color): Cell<JComponent> =
  applyToComponent { this.foreground = color }

/**
 * Sets the background color of the component in the IntelliJ Platform UI DSL Cell.
 *
 * This extension function is designed to create a more Kotlin-friendly way to set
 * the JComponent's background color directly within the DSL.
 *
 * Example usage:
 * ```Kotlin
 * textField("Example")
 *   .background(Color.BLUE)
 * ```
 *
 * @param color The [Color] to be applied as the background color of the component.
 * @return A [Cell] containing the component with the updated background color.
 */
fun Cell<out JComponent>.background(color: Color): Cell<JComponent> =
  applyToComponent { this.background = color }

/**
 * An extension function for `Cell<out JComponent>` that allows you to set the foreground and background color
 * of a component within a cell in a fluent manner.
 *
 * This function directly modifies the foreground and background colors of the component in the cell.
 * It takes a `JBColor` for the foreground color and an optional `JBColor` for the background color.
 *
 * @param foreground The color to set as the foreground of the component. This is a `JBColor`.
 * @param background The optional color to set as the background of the component. This is a `JBColor`.
 *                   If not provided, the background color will not be changed.
 *
 * @return The modified `Cell` with the updated foreground and background colors.
 *
 * Example usage:
 * ``` Kotlin
 * cell.colored(JBColor.RED, JBColor.WHITE)
 * ```
 *
 * @see JBColor
 */
fun Cell<out JComponent>.colored(
  foreground: JBColor,
  background: JBColor? = null,
): Cell<JComponent> {
  // Unlike most helpers here, this writes straight to `component` instead of going through
  // `applyToComponent`, but the effect is the same: the colour is set at once, when `colored` is
  // called. The foreground is always replaced, whatever the caller passes.
  component.foreground = foreground
  // The background is changed only when one is given. For example, `colored(JBColor.RED)` and
  // `colored(JBColor.RED, null)` both leave the current background untouched, so this function
  // can't be used to clear a background.
  if (background != null) {
    component.background = background
  }

  // The very same cell object is returned so the chain can continue.
  return this
}

/**
 * Adds a **mouse listener** to the component in the cell.
 *
 * An extension function for `Cell<out JComponent>` that allows you to attach
 * a `MouseListener` to the component in the cell. This listener can respond to
 * mouse events such as clicks, presses, releases, enters, and exits.
 *
 * It adds a mouse listener to the underlying `JComponent` within the cell.
 *
 * Example usage:
 * ``` Kotlin
 * cell.addMouseListener(object : MouseAdapter() {
 *   override fun mouseClicked(e: MouseEvent?) {
 *     // Handle the mouse click event
 *   }
 * })
 * ```
 *
 * @param listener The `MouseListener` to be added to the component.
 * @return The modified Cell with the attached mouse listener.
 */
fun Cell<out JComponent>.addMouseListener(listener: MouseListener): Cell<JComponent> =
  applyToComponent { addMouseListener(listener) }

/**
 * A DSL extension function for `Cell<out JComponent>` that allows you to define a callback function
 * to be executed when the user left clicks (left mouse button click) on the component.
 *
 * This function simplifies the process of handling left click events by allowing developers
 * to specify a lambda function directly in the DSL.
 *
 * @param onClick A lambda function that is invoked when the component is left clicked.
 *
 * @return The Cell itself with the click handler attached.
 *
 * Example usage:
 * ``` Kotlin
 * button("Click Me").onLeftClick {
 *   // perform some action upon left click
 * }
 * ```
 */
fun Cell<out JComponent>.onLeftClick(onClick: () -> Unit): Cell<JComponent> =
  addMouseListener(
    object : MouseAdapter() {
      // `MouseAdapter` gives empty bodies for every other mouse callback, so only click events
      // reach this code. Under standard AWT rules, `mouseClicked` fires after a press and release
      // on the component. A double-click produces two such events, one with `clickCount` 1 and one
      // with 2, so `onClick` runs twice because the count is not examined here.
      override fun mouseClicked(e: MouseEvent?) {
        // The event parameter is nullable. A null event makes `e?.button` null, which never equals
        // `BUTTON1`, so the callback is skipped instead of throwing. `BUTTON1` is the primary
        // button, so middle (`BUTTON2`) and right (`BUTTON3`) clicks are ignored, for example a
        // context-menu right-click does nothing here.
        if (e?.button == MouseEvent.BUTTON1) { // Left click
          // The callback runs on whatever thread delivers the mouse event, which for Swing is the
          // event dispatch thread. A slow `onClick` therefore holds up UI repainting until it
          // returns.
          onClick()
        }
      }
    },
  )

/**
 * A DSL extension function for `Cell<out JBCheckBox>` that allows you to define a callback function
 * to be executed when the state of the checkbox changes (checked or unchecked).
 *
 * @param onChange A lambda function that is executed when the checkbox state changes.
 *
 * @return The Cell itself with the callback attached.
 */
fun Cell<out JBCheckBox>.onChange(
  onChange: (checkBox: JBCheckBox) -> Unit,
): Cell<JBCheckBox> {
  // This delegates to the component-level `onChange` helper imported from
  // `com.github.cyvotia.ui.component`, passing the caller's lambda through unchanged, so the
  // lambda receives the checkbox itself, and the same cell object is returned.
  component.onChange(onChange)
  return this
}

/**
 * A DSL extension function for `Cell<out JBTextField>` that allows you to define a callback function
 * to be executed when the text in the JBTextField changes.
 *
 * @param onTextChange A lambda function that is executed when the text in the field changes.
 *                     The lambda receives a `JBTextField` instance that was changed.
 *
 * @return The Cell itself with the text change listener attached.
 */
fun Cell<out JBTextField>.onTextChange(
  onTextChange: (textField: JBTextField) -> Unit,
): Cell<JBTextField> {
  // This delegates to the component-level `onTextChange` helper imported from
  // `com.github.cyvotia.ui.component`, and the lambda receives the text field. How often the
  // callback fires per edit is decided by that helper, not here. As with the checkbox version, the
  // same cell object is returned.
  component.onTextChange(onTextChange)
  return this
}

/**
 * Sets whether a `JBCheckBox` is read-only (disabled) or editable within the cell.
 *
 * This extension function for `Cell<out JBCheckBox>` adds a method to control
 * whether the checkbox is enabled or disabled. A read-only checkbox is
 * disabled but may still display its current state.
 *
 * Example usage:
 * ``` Kotlin
 * cell.readOnly(true) // Disables the checkbox
 * cell . readOnly ( false ) // Enables the checkbox
 * ```
 *
 * @param isReadOnly If `true`, disables the checkbox; otherwise, enables it.
 * @return The modified Cell with updated state (enabled/disabled).
 */
fun Cell<out JBCheckBox>.readOnly(isReadOnly: Boolean): Cell<JBCheckBox> {
  // The flag is inverted here: `readOnly(true)` sets `isEnabled` to false, and `readOnly(false)`
  // sets it to true. The value is written at once and is not re-applied later, so any later
  // `setEnabled` call on the checkbox overrides it. A disabled Swing checkbox ignores user clicks
  // but keeps its selected state, which code can still change through `isSelected`.
  component.isEnabled = !isReadOnly
  return this
}

/**
 * An extension function for `Cell<out JBScrollPane>` that configures the horizontal scroll bar to be displayed only when needed.
 *
 * This function applies the `horizontalScrollBarAsNeeded()` extension to the `JBScrollPane`, so that the
 * horizontal scroll bar only appears when the content exceeds the visible width of the scroll pane. It simplifies the
 * configuration of scroll pane settings in a DSL context, providing a fluent and concise way to configure the
 * appearance and behavior of the scroll pane.
 *
 * @return The `Cell<JBScrollPane>` instance, with the horizontal scroll bar set to appear as needed.
 */
fun Cell<out JBScrollPane>.horizontalScrollBarAsNeeded(): Cell<JBScrollPane> =
  applyToComponent { horizontalScrollBarAsNeeded() }

/**
 * An extension function for `Cell<out JBScrollPane>` that configures the vertical scroll bar to be displayed only when needed.
 *
 * This function applies the `verticalScrollBarAsNeeded()` extension to the `JBScrollPane`, so that the
 * vertical scroll bar only appears when the content exceeds the visible height of the scroll pane. It simplifies the
 * configuration of scroll pane settings in a DSL context, providing a fluent and concise way to configure the
 * appearance and behavior of the scroll pane.
 *
 * @return The `Cell<JBScrollPane>` instance, with the vertical scroll bar set to appear as needed.
 */
fun Cell<out JBScrollPane>.verticalScrollBarAsNeeded(): Cell<JBScrollPane> =
  applyToComponent { verticalScrollBarAsNeeded() }
