// Stand-in for the IntelliJ Platform's Kotlin UI DSL Row: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.BrowserLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.gridLayout.UnscaledGapsY
import com.intellij.ui.dsl.gridLayout.VerticalGaps
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.util.ui.ExtendableHTMLViewFactory
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.BorderFactory
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListCellRenderer
import javax.swing.event.HyperlinkEvent
import javax.swing.text.View

/** A line of cells laid out left to right in one GridBagLayout panel. */
open class Row internal constructor(internal val parent: Panel, label: JLabel?) {
    internal val cells = ArrayList<Cell<JComponent>>()
    internal var topGap: Int = 0
    internal var bottomGap: Int = DEFAULT_ROW_GAP
    internal var resizable = false
    internal var leftIndent = 0
    internal var rowCommentComponent: JComponent? = null
    /**
     * Each row lays out its cells in its own grid, so cells of different rows do not line up in
     * columns. In the platform, the rows of a panel share column widths.
     */
    internal val container: JPanel = JPanel(GridBagLayout()).apply { isOpaque = false }

    init { if (label != null) cell(label) }

    fun <T : JComponent> cell(component: T): Cell<T> {
        val cell = Cell(component, this)
        cells += cell
        return cell
    }

    fun label(text: String): Cell<JLabel> = cell(JLabel(text))
    fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))
    fun text(text: String, maxLineLength: Int = Cell.DEFAULT_COMMENT_WIDTH, action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE): Cell<JEditorPane> =
        cell(createHtmlPane(text, action, false, maxLineLength))
    fun comment(comment: String, maxLineLength: Int = Cell.DEFAULT_COMMENT_WIDTH, action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE): Cell<JEditorPane> =
        cell(createComment(comment, maxLineLength, action))
    fun rowComment(comment: String, maxLineLength: Int = Cell.DEFAULT_COMMENT_WIDTH, action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE): Row =
        apply { rowCommentComponent = createComment(comment, maxLineLength, action) }
    fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text, action))
    fun browserLink(text: String, url: String): Cell<BrowserLink> = cell(BrowserLink(text, url))
    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
        cell(JButton(text).apply { addActionListener { actionListener(it) } })
    fun actionButton(action: AnAction, actionPlace: String = ActionPlaces.UNKNOWN): Cell<ActionButton> =
        cell(ActionButton(action, action.templatePresentation.clone(), actionPlace, com.intellij.openapi.actionSystem.ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE))
    fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))
    /**
     * The value is ignored here, so a buttons group cannot bind the button to it as it does in the
     * platform.
     */
    fun radioButton(text: String, value: Any? = null): Cell<JBRadioButton> = cell(JBRadioButton(text))
    // As the platform's, 18 columns wide (COLUMNS_SHORT) until a caller sets others.
    fun textField(): Cell<JBTextField> = cell(JBTextField()).columns(18)
    fun passwordField(): Cell<JBPasswordField> = cell(JBPasswordField()).columns(18)
    // As the platform's, 6 columns wide (COLUMNS_TINY).
    fun intTextField(range: IntRange? = null, keyboardStep: Int? = null): Cell<JBTextField> = cell(JBTextField()).columns(6).apply {
        validationOnApply {
            val v = it.text.trim().toIntOrNull()
            when {
                v == null -> error("Please enter a number")
                range != null && v !in range -> error("Please enter a number from ${range.first} to ${range.last}")
                else -> null
            }
        }
    }
    fun textArea(): Cell<JBTextArea> = cell(JBTextArea())
    fun <T : JComponent> scrollCell(component: T): Cell<T> {
        val cell = cell(component)
        cell.wrapper = JBScrollPane(component)
        return cell
    }
    fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
        cell(ComboBox(model).apply { if (renderer != null) this.renderer = renderer })
    fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
        comboBox(DefaultComboBoxModel<T>().apply { items.forEach { addElement(it) } }, renderer)
    fun <T> comboBox(items: Array<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> = comboBox(items.toList(), renderer)
    fun contextHelp(description: String, title: String? = null): Cell<JLabel> =
        cell(JLabel(com.intellij.icons.AllIcons.General.ContextHelp).apply { toolTipText = if (title != null) "<html><b>$title</b><br>$description</html>" else description })
    fun separator(): Cell<JComponent> = cell(javax.swing.JSeparator() as JComponent).align(AlignX.FILL)
    fun placeholder(): Cell<JComponent> = cell(JPanel().apply { isOpaque = false } as JComponent)

    /** A nested panel occupying one cell of this row. */
    fun panel(init: Panel.() -> Unit): Panel {
        val nested = Panel(parent.ctx)
        nested.init()
        parent.nestedPanels += nested
        cell(nested.container)
        return nested
    }

    fun visible(isVisible: Boolean): Row = apply { container.isVisible = isVisible }
    fun enabled(isEnabled: Boolean): Row = apply { cells.forEach { it.enabled(isEnabled) } }
    fun visibleIf(predicate: ComponentPredicate): Row = apply { visible(predicate()); predicate.addListener { visible(it) } }
    fun enabledIf(predicate: ComponentPredicate): Row = apply { enabled(predicate()); predicate.addListener { enabled(it) } }
    fun customize(customRowGaps: VerticalGaps): Row = apply { topGap = customRowGaps.top; bottomGap = customRowGaps.bottom }
    fun customize(customRowGaps: UnscaledGapsY): Row = apply { topGap = customRowGaps.top; bottomGap = customRowGaps.bottom }
    fun topGap(topGap: TopGap): Row = apply { this.topGap = topGap.size }
    fun bottomGap(bottomGap: BottomGap): Row = apply { this.bottomGap = bottomGap.size }
    fun resizableRow(): Row = apply { resizable = true }
    /**
     * The layout is ignored here, so every row is laid out the same way. In the platform, the row
     * layout decides how cells align with other rows.
     */
    fun layout(rowLayout: RowLayout): Row = this

    /** Lays the cells out into [container] (called once the whole panel is built). */
    internal open fun build(): JComponent {
        container.removeAll()
        val anyGrows = cells.any { it.resizable || it.alignX != AlignX.LEFT || growsVertically(it.component) }
        var x = 0
        cells.forEachIndexed { i, cell ->
            val last = i == cells.size - 1
            val g = cell.gaps
            val right = g?.right ?: cell.rightGap?.size ?: if (last) 0 else CELL_GAP
            val insets = Insets(g?.top ?: 0, g?.left ?: 0, g?.bottom ?: 0, right)
            val label = cell.label
            if (label != null && cell.labelPosition == LabelPosition.LEFT) {
                container.add(label, GridBagConstraints().apply {
                    gridx = x++; gridy = 0; anchor = GridBagConstraints.WEST; this.insets = Insets(insets.top, insets.left, insets.bottom, CELL_GAP)
                })
            }
            var comp: JComponent = cell.wrapper ?: cell.component
            if ((label != null && cell.labelPosition == LabelPosition.TOP) || cell.commentComponent != null) {
                val box = JPanel(GridBagLayout()).apply { isOpaque = false }
                var y = 0
                val fillX = if (cell.alignX == AlignX.FILL) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
                if (label != null && cell.labelPosition == LabelPosition.TOP)
                    box.add(label, GridBagConstraints().apply { gridy = y++; anchor = GridBagConstraints.WEST; weightx = 1.0; this.insets = Insets(0, 0, 4, 0) })
                box.add(comp, GridBagConstraints().apply { gridy = y++; anchor = GridBagConstraints.WEST; weightx = 1.0; fill = fillX })
                cell.commentComponent?.let { box.add(it, GridBagConstraints().apply { gridy = y++; anchor = GridBagConstraints.WEST; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; this.insets = Insets(4, 0, 0, 0) }) }
                box.isVisible = cell.component.isVisible
                cell.wrapper = box
                comp = box
            }
            container.add(comp, GridBagConstraints().apply {
                gridx = x++; gridy = 0; this.insets = insets
                val stretches = growsVertically(cell.component)
                val grows = cell.resizable || cell.alignX != AlignX.LEFT || stretches
                weightx = if (grows) 1.0 else 0.0
                val fillsX = cell.alignX == AlignX.FILL || stretches
                val fillsY = cell.alignY == AlignY.FILL || stretches
                weighty = if (fillsY) 1.0 else 0.0
                fill = when {
                    fillsX && fillsY -> GridBagConstraints.BOTH
                    fillsX -> GridBagConstraints.HORIZONTAL
                    fillsY -> GridBagConstraints.VERTICAL
                    else -> GridBagConstraints.NONE
                }
                anchor = when (cell.alignX) {
                    AlignX.CENTER -> when (cell.alignY) { AlignY.TOP -> GridBagConstraints.NORTH; AlignY.BOTTOM -> GridBagConstraints.SOUTH; else -> GridBagConstraints.CENTER }
                    AlignX.RIGHT -> when (cell.alignY) { AlignY.TOP -> GridBagConstraints.NORTHEAST; AlignY.BOTTOM -> GridBagConstraints.SOUTHEAST; else -> GridBagConstraints.EAST }
                    else -> when (cell.alignY) { AlignY.TOP -> GridBagConstraints.NORTHWEST; AlignY.BOTTOM -> GridBagConstraints.SOUTHWEST; else -> GridBagConstraints.WEST }
                }
            })
        }
        if (!anyGrows) container.add(JPanel().apply { isOpaque = false; preferredSize = Dimension(0, 0) },
            GridBagConstraints().apply { gridx = x; gridy = 0; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL })
        rowCommentComponent?.let { container.add(it, GridBagConstraints().apply { gridx = 0; gridy = 1; gridwidth = x + 1; anchor = GridBagConstraints.WEST; fill = GridBagConstraints.HORIZONTAL; insets = Insets(4, 0, 0, 0) }) }
        return container
    }

    internal val fillsVertically: Boolean get() = resizable || cells.any { it.alignY == AlignY.FILL || growsVertically(it.component) }

    /**
     * A scroll pane (or a built panel holding one that grows) takes the space its row is given, so that a page smaller
     * than its content shows the scroll pane's rows with scroll bars instead of collapsing it to its minimum size.
     */
    private fun growsVertically(c: JComponent): Boolean = c is javax.swing.JScrollPane || c.getClientProperty(Panel.GROWS_VERTICALLY) == true

    companion object {
        internal const val CELL_GAP = 6
        internal const val DEFAULT_ROW_GAP = 6

        /**
         * As the platform's, the text wraps at [maxLineLength] characters, or at its row's width where that is less, and its
         * height follows the lines it wraps to (a new width lays the panel out again).
         */
        internal fun createHtmlPane(text: String, action: HyperlinkEventAction, comment: Boolean, maxLineLength: Int = Int.MAX_VALUE): JEditorPane = object : JEditorPane() {
            override fun getPreferredSize(): Dimension {
                if (isPreferredSizeSet) return super.getPreferredSize()
                val root = getUI().getRootView(this)
                val pad = insets.left + insets.right
                val maxWidth = if (maxLineLength in 1 until Int.MAX_VALUE) getFontMetrics(font).charWidth('0') * maxLineLength else Int.MAX_VALUE
                val w = minOf(root.getPreferredSpan(View.X_AXIS).toInt() + 1, maxWidth, parent?.width?.minus(pad)?.takeIf { it > 0 } ?: Int.MAX_VALUE)
                root.setSize(w.toFloat(), Short.MAX_VALUE.toFloat())
                return Dimension(w + pad, root.getPreferredSpan(View.Y_AXIS).toInt() + insets.top + insets.bottom)
            }
        }.apply {
            addComponentListener(object : ComponentAdapter() { override fun componentResized(e: ComponentEvent) = revalidate() })
            contentType = "text/html"
            editorKit = HTMLEditorKitBuilder().withViewFactoryExtensions(ExtendableHTMLViewFactory.Extensions.WORD_WRAP).build()
            isEditable = false
            isOpaque = false
            border = BorderFactory.createEmptyBorder()
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
            font = if (comment) JBUI.Fonts.smallFont() else UIUtil.getLabelFont()
            if (comment) foreground = UIUtil.getContextHelpForeground()
            this.text = if (text.trimStart().startsWith("<html", true)) text else "<html><body>${text.replace("\n", "<br>")}</body></html>"
            addHyperlinkListener { if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) action.hyperlinkActivated(it) }
        }

        internal fun createComment(text: String, maxLineLength: Int, action: HyperlinkEventAction): JEditorPane = createHtmlPane(text, action, true, maxLineLength)
    }
}
