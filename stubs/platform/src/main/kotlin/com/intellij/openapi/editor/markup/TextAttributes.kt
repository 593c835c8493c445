package com.intellij.openapi.editor.markup
// Stand-in for the IntelliJ Platform's TextAttributes: a plain host implementation, not the real platform.
import java.awt.Color
import java.awt.Font

open class TextAttributes @JvmOverloads constructor(
    open var foregroundColor: Color? = null,
    open var backgroundColor: Color? = null,
    open var effectColor: Color? = null,
    open var effectType: EffectType? = null,
    open var fontType: Int = Font.PLAIN,
) : Cloneable {
    open var errorStripeColor: Color? = null
    val isEmpty: Boolean get() = foregroundColor == null && backgroundColor == null && effectColor == null && fontType == Font.PLAIN
    public override fun clone(): TextAttributes =
        TextAttributes(foregroundColor, backgroundColor, effectColor, effectType, fontType).also { it.errorStripeColor = errorStripeColor }
    /**
     * Leaves errorStripeColor alone, and equals and hashCode ignore it too, while the platform's
     * TextAttributes carries it through copyFrom and equality.
     */
    fun copyFrom(other: TextAttributes) {
        foregroundColor = other.foregroundColor; backgroundColor = other.backgroundColor
        effectColor = other.effectColor; effectType = other.effectType; fontType = other.fontType
    }
    override fun equals(other: Any?): Boolean = other is TextAttributes && other.foregroundColor == foregroundColor &&
        other.backgroundColor == backgroundColor && other.effectColor == effectColor && other.effectType == effectType && other.fontType == fontType
    override fun hashCode(): Int = listOf(foregroundColor, backgroundColor, effectColor, effectType, fontType).hashCode()
    companion object {
        @JvmField val ERASE_MARKER: TextAttributes = TextAttributes()
        @JvmStatic fun merge(under: TextAttributes?, above: TextAttributes?): TextAttributes? {
            if (under == null) return above; if (above == null) return under
            return TextAttributes(above.foregroundColor ?: under.foregroundColor, above.backgroundColor ?: under.backgroundColor,
                above.effectColor ?: under.effectColor, above.effectType ?: under.effectType,
                if (above.fontType != Font.PLAIN) above.fontType else under.fontType)
        }
    }
}
