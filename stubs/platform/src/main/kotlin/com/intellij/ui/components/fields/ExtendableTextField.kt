// Stand-in for the IntelliJ Platform's ExtendableTextField: a plain host implementation, not the real platform.
package com.intellij.ui.components.fields

import com.intellij.ui.components.JBTextField
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Insets
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/** A text field that paints its extensions' icons inside its bounds and runs their click actions. */
open class ExtendableTextField : JBTextField, ExtendableTextComponent {
    constructor() : this(null, 0)
    constructor(columns: Int) : this(null, columns)
    constructor(text: String?, columns: Int) : super(text, columns)

    private val extensionList = ArrayList<ExtendableTextComponent.Extension>()
    private var hovered: ExtendableTextComponent.Extension? = null

    init {
        val mouse = object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                val ext = extensionAt(e.x, e.y)
                if (ext !== hovered) { hovered = ext; repaint() }
                cursor = if (ext?.getActionOnClick() != null) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                         else Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
                toolTipText = ext?.getTooltip()
            }
            override fun mouseExited(e: MouseEvent) { if (hovered != null) { hovered = null; repaint() } }
            override fun mouseClicked(e: MouseEvent) {
                extensionAt(e.x, e.y)?.getActionOnClick()?.let { e.consume(); it.run() }
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
    }

    override fun getExtensions(): List<ExtendableTextComponent.Extension> = extensionList.toList()
    override fun setExtensions(extensions: Collection<ExtendableTextComponent.Extension>) {
        extensionList.clear(); extensionList.addAll(extensions); revalidate(); repaint()
    }
    override fun addExtension(extension: ExtendableTextComponent.Extension) {
        if (extension !in extensionList) { extensionList.add(extension); revalidate(); repaint() }
    }
    override fun removeExtension(extension: ExtendableTextComponent.Extension) {
        if (extensionList.remove(extension)) { revalidate(); repaint() }
    }

    private fun iconBounds(): List<Pair<ExtendableTextComponent.Extension, Rectangle>> {
        val base = super.getInsets()
        var left = base.left
        var right = width - base.right
        val out = ArrayList<Pair<ExtendableTextComponent.Extension, Rectangle>>()
        for (ext in extensionList) {
            val icon = ext.getIcon(ext === hovered) ?: continue
            val y = (height - icon.iconHeight) / 2
            if (ext.isIconBeforeText()) {
                out += ext to Rectangle(left, y, icon.iconWidth, icon.iconHeight); left += icon.iconWidth + ext.getIconGap()
            } else {
                right -= icon.iconWidth
                out += ext to Rectangle(right, y, icon.iconWidth, icon.iconHeight); right -= ext.getIconGap()
            }
        }
        return out
    }

    private fun extensionAt(x: Int, y: Int): ExtendableTextComponent.Extension? =
        iconBounds().firstOrNull { it.second.contains(x, y) }?.first

    override fun getInsets(): Insets {
        val ins = super.getInsets()
        var left = ins.left; var right = ins.right
        for (ext in extensionList) {
            val icon = ext.getIcon(false) ?: continue
            if (ext.isIconBeforeText()) left += icon.iconWidth + ext.getIconGap() else right += icon.iconWidth + ext.getIconGap()
        }
        return Insets(ins.top, left, ins.bottom, right)
    }

    /**
     * This stub paints the extension icons itself after the text; on the platform, the look and
     * feel's text field UI paints them and handles their clicks.
     */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        for ((ext, r) in iconBounds()) ext.getIcon(ext === hovered)?.paintIcon(this, g, r.x, r.y)
    }
}
