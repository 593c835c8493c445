// Stand-in for the IntelliJ Platform's JBUI: a plain host implementation, not the real platform.
package com.intellij.util.ui

import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Dimension
import java.awt.Insets
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.MatteBorder

/** Sizes, borders, fonts and theme colours. The host's scale factor is 1, so scale(x) == x. */
object JBUI {
    @JvmStatic fun scale(i: Int): Int = i
    @JvmStatic fun scale(f: Float): Float = f
    @JvmStatic fun pixScale(): Float = 1f
    @JvmStatic fun size(width: Int, height: Int): JBDimension = JBDimension(width, height)
    @JvmStatic fun size(widthAndHeight: Int): JBDimension = JBDimension(widthAndHeight, widthAndHeight)
    @JvmStatic fun size(size: Dimension): JBDimension = JBDimension.create(size)
    @JvmStatic fun emptySize(): JBDimension = JBDimension(0, 0)
    @JvmStatic fun insets(top: Int, left: Int, bottom: Int, right: Int): JBInsets = JBInsets(top, left, bottom, right)
    @JvmStatic fun insets(all: Int): JBInsets = JBInsets(all, all, all, all)
    @JvmStatic fun insets(topBottom: Int, leftRight: Int): JBInsets = JBInsets(topBottom, leftRight, topBottom, leftRight)
    @JvmStatic fun insets(insets: Insets): JBInsets = JBInsets.create(insets)
    @JvmStatic fun emptyInsets(): JBInsets = JBInsets(0, 0, 0, 0)
    @JvmStatic fun insetsTop(t: Int): JBInsets = JBInsets(t, 0, 0, 0)
    @JvmStatic fun insetsLeft(l: Int): JBInsets = JBInsets(0, l, 0, 0)
    @JvmStatic fun insetsBottom(b: Int): JBInsets = JBInsets(0, 0, b, 0)
    @JvmStatic fun insetsRight(r: Int): JBInsets = JBInsets(0, 0, 0, r)

    object Borders {
        @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): JBEmptyBorder = JBEmptyBorder(top, left, bottom, right)
        @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): JBEmptyBorder = JBEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
        @JvmStatic fun empty(offsets: Int): JBEmptyBorder = JBEmptyBorder(offsets)
        @JvmStatic fun empty(): JBEmptyBorder = JBEmptyBorder(0)
        @JvmStatic fun empty(insets: Insets): JBEmptyBorder = JBEmptyBorder(insets)
        @JvmStatic fun emptyTop(offset: Int): JBEmptyBorder = JBEmptyBorder(offset, 0, 0, 0)
        @JvmStatic fun emptyLeft(offset: Int): JBEmptyBorder = JBEmptyBorder(0, offset, 0, 0)
        @JvmStatic fun emptyBottom(offset: Int): JBEmptyBorder = JBEmptyBorder(0, 0, offset, 0)
        @JvmStatic fun emptyRight(offset: Int): JBEmptyBorder = JBEmptyBorder(0, 0, 0, offset)
        @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = MatteBorder(top, left, bottom, right, color)
        @JvmStatic fun customLine(color: Color, thickness: Int): Border = MatteBorder(thickness, thickness, thickness, thickness, color)
        @JvmStatic fun customLine(color: Color): Border = customLine(color, 1)
        @JvmStatic fun customLineTop(color: Color): Border = customLine(color, 1, 0, 0, 0)
        @JvmStatic fun customLineBottom(color: Color): Border = customLine(color, 0, 0, 1, 0)
        @JvmStatic fun compound(outside: Border?, inside: Border?): Border = CompoundBorder(outside, inside)
        @JvmStatic fun merge(source: Border?, extra: Border, extraIsOutside: Boolean): Border =
            if (source == null) extra else if (extraIsOutside) CompoundBorder(extra, source) else CompoundBorder(source, extra)
    }

    object Fonts {
        @JvmStatic fun label(): JBFont = JBFont.label()
        @JvmStatic fun label(size: Float): JBFont = JBFont(JBFont.label().deriveFont(size))
        @JvmStatic fun smallFont(): JBFont = JBFont.small()
        @JvmStatic fun miniFont(): JBFont = JBFont(JBFont.label().deriveFont(JBFont.label().size2D - 4f))
        @JvmStatic fun toolbarFont(): JBFont = JBFont.small()
        @JvmStatic fun create(fontFamily: String, size: Int): JBFont = JBFont(java.awt.Font(fontFamily, java.awt.Font.PLAIN, size))
    }

    object CurrentTheme {
        private fun named(key: String, light: Int, dark: Int): JBColor = JBColor.namedColor(key, JBColor(light, dark))

        object ActionButton {
            @JvmStatic fun hoverBackground(): Color = named("ActionButton.hoverBackground", 0xDFDFDF, 0x4C5052)
            @JvmStatic fun pressedBackground(): Color = named("ActionButton.pressedBackground", 0xCFCFCF, 0x5C6164)
            @JvmStatic fun hoverBorder(): Color = named("ActionButton.hoverBorderColor", 0xDFDFDF, 0x4C5052)
        }
        /**
         * These banner colours are fixed light and dark pairs, not looked up by theme key as the
         * platform does.
         */
        object Banner {
            @JvmField val INFO_BACKGROUND: Color = JBColor(0xF5F8FE, 0x25324D)
            @JvmField val INFO_BORDER_COLOR: Color = JBColor(0xC2D6FC, 0x35538F)
            @JvmField val WARNING_BACKGROUND: Color = JBColor(0xFFFAEB, 0x3D3223)
            @JvmField val WARNING_BORDER_COLOR: Color = JBColor(0xFED277, 0x5E4D33)
            @JvmField val ERROR_BACKGROUND: Color = JBColor(0xFFF7F7, 0x402929)
            @JvmField val ERROR_BORDER_COLOR: Color = JBColor(0xFAD4D8, 0x5E3838)
            @JvmField val SUCCESS_BACKGROUND: Color = JBColor(0xF2FCF3, 0x253627)
            @JvmField val SUCCESS_BORDER_COLOR: Color = JBColor(0xC5E5CC, 0x375239)
        }
        object Focus {
            @JvmStatic fun focusColor(): Color = named("Component.focusColor", 0x97C3F3, 0x3D6185)
            @JvmStatic fun defaultButtonColor(): Color = named("Component.focusColor", 0x97C3F3, 0x3D6185)
        }
        object Link {
            object Foreground {
                @JvmField val ENABLED: Color = named("Link.activeForeground", 0x2470B3, 0x589DF6)
                @JvmField val HOVERED: Color = named("Link.hoverForeground", 0x2470B3, 0x589DF6)
                @JvmField val PRESSED: Color = named("Link.pressedForeground", 0x2470B3, 0x589DF6)
                @JvmField val VISITED: Color = named("Link.visitedForeground", 0x2470B3, 0x589DF6)
                @JvmField val DISABLED: Color = named("Link.disabledForeground", 0x8C8C8C, 0x6F737A)
            }
        }
        object List {
            @JvmStatic fun background(): Color = named("List.background", 0xFFFFFF, 0x3C3F41)
            @JvmStatic fun background(selected: Boolean, focused: Boolean): Color = if (selected) Selection.background(focused) else background()
            /**
             * selected and focused are ignored, so a selected row also gets List.foreground; the
             * platform returns the selection foreground for a selected row.
             */
            @JvmStatic fun foreground(selected: Boolean, focused: Boolean): Color = named("List.foreground", 0x000000, 0xBBBBBB)
            object Hover {
                @JvmStatic fun background(focused: Boolean): Color = named("List.hoverBackground", 0xEDF5FC, 0x464A4D)
            }
            object Selection {
                @JvmStatic fun background(focused: Boolean): Color =
                    if (focused) named("List.selectionBackground", 0x3875D6, 0x2F65CA) else named("List.selectionInactiveBackground", 0xD5D5D5, 0x0D293E)
                /**
                 * The colour is fixed to white or black here, where the platform reads the list
                 * selection foreground from the theme.
                 */
                @JvmStatic fun foreground(focused: Boolean): Color = if (focused) JBColor.WHITE else JBColor.BLACK
            }
        }
        object StatusBar {
            @JvmField val BORDER_COLOR: Color = named("StatusBar.borderColor", 0xC9C9C9, 0x323232)
        }
        object Label {
            @JvmStatic fun foreground(): Color = named("Label.foreground", 0x000000, 0xBBBBBB)
            @JvmStatic fun disabledForeground(): Color = named("Label.disabledForeground", 0x8C8C8C, 0x6F737A)
        }
        object ContextHelp {
            @JvmStatic val FOREGROUND: Color = named("Label.infoForeground", 0x787878, 0x8C8C8C)
        }
        object CustomFrameDecorations {
            @JvmStatic fun separatorForeground(): Color = named("Separator.separatorColor", 0xCDCDCD, 0x515151)
        }
        object ToolWindow {
            @JvmStatic fun background(): Color = named("ToolWindow.background", 0xF7F8FA, 0x2B2D30)
            @JvmStatic fun headerBackground(): Color = background()
        }
        object Popup {
            /**
             * focused is ignored here; the platform gives an unfocused popup a different border
             * colour.
             */
            @JvmStatic fun borderColor(focused: Boolean): Color = named("Popup.borderColor", 0xADADAD, 0x5B5D5F)
            @JvmStatic fun BACKGROUND(): Color = named("Popup.background", 0xFFFFFF, 0x3C3F41)
        }
        object Editor {
            @JvmField val BORDER_COLOR: Color = named("Editor.Toolbar.borderColor", 0xDFE1E5, 0x393B40)
        }
        object Tooltip {
            @JvmStatic fun background(): Color = UIManager.getColor("ToolTip.background") ?: Color(0xF7F7F7)
        }
    }
}
