// Stand-in for the IntelliJ Platform's JBColor: a plain host implementation, not the real platform.
package com.intellij.ui

import java.awt.Color
import java.util.function.Supplier
import javax.swing.UIManager

/** A colour with a light and a dark variant; this plain host always paints the light one. */
open class JBColor : Color {
    private val darkColor: Color
    private val supplier: Supplier<out Color>?

    constructor(regular: Color, dark: Color) : super(regular.rgb, regular.alpha != 255) {
        darkColor = dark
        supplier = null
    }

    constructor(rgb: Int, darkRgb: Int) : this(Color(rgb), Color(darkRgb))

    /** A named theme colour: the look-and-feel's colour of [name] if it has one, else [defaultColor]. */
    constructor(name: String, defaultColor: Color) : this(Supplier { UIManager.getColor(name) ?: defaultColor })

    constructor(supplier: Supplier<out Color>) : super(supplier.get().rgb, supplier.get().alpha != 255) {
        darkColor = supplier.get()
        this.supplier = supplier
    }

    open fun getDarkVariant(): Color = darkColor

    override fun getRGB(): Int = supplier?.get()?.rgb ?: super.getRGB()

    companion object {
        @JvmField val BLUE: JBColor = JBColor(Color.BLUE, Color(0x589DF6))
        @JvmField val blue: JBColor = BLUE
        @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color(0x808080))
        @JvmField val gray: JBColor = GRAY
        @JvmField val LIGHT_GRAY: JBColor = JBColor(Color.LIGHT_GRAY, Color(0x5E6060))
        @JvmField val DARK_GRAY: JBColor = JBColor(Color.DARK_GRAY, Color(0x999999))
        @JvmField val RED: JBColor = JBColor(Color.RED, Color(0xFF6464))
        @JvmField val red: JBColor = RED
        @JvmField val GREEN: JBColor = JBColor(Color.GREEN, Color(0x62B543))
        @JvmField val green: JBColor = GREEN
        @JvmField val ORANGE: JBColor = JBColor(Color.ORANGE, Color(159, 107, 0))
        @JvmField val YELLOW: JBColor = JBColor(Color.YELLOW, Color(138, 138, 0))
        @JvmField val WHITE: JBColor = JBColor(Color.WHITE, Color(0x3C3F41))
        @JvmField val white: JBColor = WHITE
        @JvmField val BLACK: JBColor = JBColor(Color.BLACK, Color(0xBBBBBB))
        @JvmField val black: JBColor = BLACK
        @JvmField val PanelBackground: JBColor = JBColor { UIManager.getColor("Panel.background") ?: Color(0xF2F2F2) }

        @JvmStatic fun background(): Color = UIManager.getColor("Panel.background") ?: Color.WHITE
        @JvmStatic fun foreground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
        @JvmStatic fun border(): Color = GRAY

        /** The colour the look-and-feel defines under [key], else [default]. */
        @JvmStatic fun namedColor(key: String, default: Color): JBColor {
            val c = UIManager.getColor(key) ?: default
            return c as? JBColor ?: JBColor(c, if (default is JBColor) default.getDarkVariant() else default)
        }
        @JvmStatic fun namedColor(key: String, defaultRgb: Int): JBColor = namedColor(key, Color(defaultRgb))
        @JvmStatic fun namedColor(key: String, defaultRgb: Int, darkRgb: Int): JBColor = namedColor(key, JBColor(defaultRgb, darkRgb))
        @JvmStatic fun namedColor(key: String): JBColor = namedColor(key, Color(0x808080))

        // Fixed to true in this stub, unlike the platform's JBColor, where it reports whether the
        // current theme is a light one.
        @JvmStatic fun isBright(): Boolean = true
    }
}
