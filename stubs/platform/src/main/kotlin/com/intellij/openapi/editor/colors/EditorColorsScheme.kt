package com.intellij.openapi.editor.colors
// Stand-in for the IntelliJ Platform's EditorColorsScheme: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font

interface EditorColorsScheme : Cloneable {
    val name: String
    val defaultBackground: Color
    val defaultForeground: Color
    fun getColor(key: ColorKey?): Color?
    fun setColor(key: ColorKey?, color: Color?)
    fun getAttributes(key: TextAttributesKey?): TextAttributes?
    fun setAttributes(key: TextAttributesKey, attributes: TextAttributes?)
    var editorFontName: String
    var editorFontSize: Int
    val editorFontSize2D: Float get() = editorFontSize.toFloat()
    var lineSpacing: Float
    fun getFont(key: EditorFontType?): Font
    fun setFont(key: EditorFontType?, font: Font?)
    /**
     * Console font mirrors the editor font here; the platform keeps separate console font
     * settings.
     */
    val consoleFontName: String get() = editorFontName
    val consoleFontSize: Int get() = editorFontSize
    public override fun clone(): Any
}
