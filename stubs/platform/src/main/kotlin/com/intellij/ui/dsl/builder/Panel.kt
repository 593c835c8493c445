// Stand-in for the IntelliJ Platform's Kotlin UI DSL Panel: a plain host implementation, not the real platform.
package com.intellij.ui.dsl.builder

import com.intellij.ui.TitledSeparator
import com.intellij.ui.layout.ComponentPredicate
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** A column of rows; [container] is laid out (GridBagLayout, one row per line) when the tree is complete. */
open class Panel internal constructor(internal val ctx: DslBuildContext) {
    internal val rows = ArrayList<Row>()
    internal val container: JPanel = JPanel(GridBagLayout()).apply { isOpaque = false }
    internal val nestedPanels = ArrayList<Panel>()

    fun row(label: String? = null, init: Row.() -> Unit): Row = row(label?.let { JLabel(it) }, init)

    fun row(label: JLabel?, init: Row.() -> Unit): Row {
        val row = Row(this, label)
        rows += row
        row.init()
        return row
    }

    /** Rows indented to the right. */
    fun indent(init: Panel.() -> Unit): Panel = nested(INDENT, init).second

    fun panel(init: Panel.() -> Unit): Panel = nested(0, init).second

    fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row {
        val (row, _) = nested(0) {
            if (title != null) row { cell(TitledSeparator(title)).align(AlignX.FILL) }
            nested(if (indent) INDENT else 0, init)
        }
        return row
    }

    fun groupRowsRange(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Panel {
        if (title != null) row { cell(TitledSeparator(title)).align(AlignX.FILL) }
        return nested(if (indent) INDENT else 0, init).second
    }

    fun rowsRange(init: Panel.() -> Unit): Panel = nested(0, init).second

    fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): CollapsibleRow {
        val content = Panel(ctx)
        content.init()
        nestedPanels += content
        val row = CollapsibleRow(this, title, content, if (indent) INDENT else 0)
        rows += row
        return row
    }

    fun separator(): Row = row { cell(javax.swing.JSeparator() as JComponent).align(AlignX.FILL) }

    fun onApply(callback: () -> Unit): Panel = apply { ctx.applies += callback }
    fun onReset(callback: () -> Unit): Panel = apply { ctx.resets += callback }
    fun onIsModified(callback: () -> Boolean): Panel = apply { ctx.modifieds += callback }

    fun visible(isVisible: Boolean): Panel = apply { container.isVisible = isVisible }
    fun enabled(isEnabled: Boolean): Panel = apply { rows.forEach { it.enabled(isEnabled) } }
    fun visibleIf(predicate: ComponentPredicate): Panel = apply { visible(predicate()); predicate.addListener { visible(it) } }
    fun enabledIf(predicate: ComponentPredicate): Panel = apply { enabled(predicate()); predicate.addListener { enabled(it) } }

    /**
     * On the platform, indent and rowsRange return a RowsRange whose rows stay in the parent's
     * grid. Here each block becomes its own Panel inside one full-width cell of a new row.
     */
    private fun nested(indent: Int, init: Panel.() -> Unit): Pair<Row, Panel> {
        val nested = Panel(ctx)
        nested.init()
        nestedPanels += nested
        val row = row { cell(nested.container).align(AlignX.FILL).customize(com.intellij.ui.dsl.gridLayout.Gaps(left = indent)) }
        row.bottomGap = 0
        return row to nested
    }

    /** Lays out nested panels first, then this panel's rows top to bottom. */
    internal fun build(): JPanel {
        nestedPanels.forEach { it.build() }
        container.removeAll()
        rows.forEachIndexed { i, row ->
            val comp = row.build()
            // Each row here takes the single column of its own line. The platform lays out labels
            // and cells of all rows in one shared grid, so their columns line up.
            container.add(comp, GridBagConstraints().apply {
                gridx = 0; gridy = i; weightx = 1.0
                weighty = if (row.fillsVertically) 1.0 else 0.0
                fill = if (row.fillsVertically) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
                anchor = GridBagConstraints.NORTHWEST
                insets = Insets(row.topGap, row.leftIndent, if (i == rows.size - 1) 0 else row.bottomGap, 0)
            })
        }
        if (rows.none { it.fillsVertically }) container.add(JPanel().apply { isOpaque = false; preferredSize = Dimension(0, 0) },
            GridBagConstraints().apply { gridx = 0; gridy = rows.size; weighty = 1.0; fill = GridBagConstraints.VERTICAL })
        container.putClientProperty(GROWS_VERTICALLY, rows.any { it.fillsVertically })
        return container
    }

    companion object {
        internal const val INDENT = 20
        internal const val GROWS_VERTICALLY = "host.dsl.growsVertically"
    }
}
