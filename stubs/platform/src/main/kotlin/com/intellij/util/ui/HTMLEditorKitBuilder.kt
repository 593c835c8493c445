// Stand-in for the IntelliJ Platform's HTMLEditorKitBuilder: a plain host implementation, not the real platform.
package com.intellij.util.ui

import javax.swing.UIManager
import javax.swing.text.Document
import javax.swing.text.Element
import javax.swing.text.View
import javax.swing.text.ViewFactory
import javax.swing.text.html.HTMLDocument
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet

class HTMLEditorKitBuilder {
    private val extensions = ArrayList<(Element, View) -> View?>()
    private var styleSheet: StyleSheet? = null

    fun withViewFactoryExtensions(vararg extensions: (Element, View) -> View?): HTMLEditorKitBuilder = apply { this.extensions.addAll(extensions) }
    fun withWordWrapViewFactory(): HTMLEditorKitBuilder = withViewFactoryExtensions(ExtendableHTMLViewFactory.Extensions.WORD_WRAP)
    fun withStyleSheet(styleSheet: StyleSheet): HTMLEditorKitBuilder = apply { this.styleSheet = styleSheet }

    /**
     * With nothing added, this stub's kit has no view extensions and keeps Swing's own stylesheet,
     * unlike the platform's builder, which has default image view extensions and its own
     * stylesheet.
     */
    fun build(): HTMLEditorKit {
        val exts = extensions.toList()
        val sheet = styleSheet
        return object : HTMLEditorKit() {
            private val factory = ExtendableHTMLViewFactory(exts)
            override fun getViewFactory(): ViewFactory = factory
            override fun getStyleSheet(): StyleSheet = sheet ?: super.getStyleSheet()
            // Body text in the label font's family (Swing's own sheet says Serif).
            override fun createDefaultDocument(): Document = super.createDefaultDocument().also {
                (it as HTMLDocument).styleSheet.addRule("body { font-family: ${UIManager.getFont("Label.font")?.family ?: "SansSerif"} }")
            }
        }
    }

    companion object {
        @JvmStatic fun simplest(): HTMLEditorKit = HTMLEditorKitBuilder().build()
    }
}
