package com.intellij.openapi.editor.colors.impl
// Stand-in for the IntelliJ Platform's editor colour scheme: a plain host implementation (one light scheme), not the real platform.
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font
import java.util.concurrent.ConcurrentHashMap

open class SimpleEditorColorsScheme(override val name: String = "Default", private val parent: EditorColorsScheme? = null) : EditorColorsScheme {
    private val colors = ConcurrentHashMap<ColorKey, Color>()
    private val attributes = ConcurrentHashMap<TextAttributesKey, TextAttributes>()
    private val fonts = ConcurrentHashMap<EditorFontType, Font>()
    override var editorFontName: String = parent?.editorFontName ?: "Monospaced"
        set(value) { field = value; fonts.clear() }
    override var editorFontSize: Int = parent?.editorFontSize ?: 13
        set(value) { field = value; fonts.clear() }
    override var lineSpacing: Float = parent?.lineSpacing ?: 1.2f
    override val defaultBackground: Color get() = colors[BACKGROUND] ?: parent?.defaultBackground ?: Color.WHITE
    override val defaultForeground: Color get() = colors[FOREGROUND] ?: parent?.defaultForeground ?: Color.BLACK
    override fun getColor(key: ColorKey?): Color? = if (key == null) null else colors[key] ?: parent?.getColor(key) ?: key.defaultColor
    override fun setColor(key: ColorKey?, color: Color?) { if (key != null) { if (color == null) colors.remove(key) else colors[key] = color } }
    override fun getAttributes(key: TextAttributesKey?): TextAttributes? {
        if (key == null) return null
        return attributes[key] ?: parent?.getAttributes(key) ?: key.defaultAttributes ?: key.fallbackAttributeKey?.let { getAttributes(it) }
    }
    override fun setAttributes(key: TextAttributesKey, attributes: TextAttributes?) {
        if (attributes == null) this.attributes.remove(key) else this.attributes[key] = attributes
    }
    override fun getFont(key: EditorFontType?): Font {
        val type = key ?: EditorFontType.PLAIN
        // Console font types also get the editor font name and size here, while the platform gives
        // them the console font.
        return fonts.getOrPut(type) { Font(editorFontName, type.awtStyle, editorFontSize) }
    }
    override fun setFont(key: EditorFontType?, font: Font?) {
        val type = key ?: EditorFontType.PLAIN
        if (font == null) fonts.remove(type) else fonts[type] = font
    }
    /**
     * The clone reads through to this scheme for whatever it does not set itself, so later changes
     * here show in it; the platform's clone copies the values.
     */
    override fun clone(): Any = SimpleEditorColorsScheme(name, this)

    companion object {
        @JvmField val BACKGROUND: ColorKey = ColorKey.createColorKey("TEXT_BACKGROUND", Color.WHITE)
        @JvmField val FOREGROUND: ColorKey = ColorKey.createColorKey("TEXT_FOREGROUND", Color.BLACK)
    }
}
