// Stand-in for the IntelliJ Platform's ExtendableHTMLViewFactory: a plain host implementation, not the real platform.
package com.intellij.util.ui

import javax.swing.text.Element
import javax.swing.text.View
import javax.swing.text.ViewFactory
import javax.swing.text.html.HTMLEditorKit

/** An HTML view factory whose views can be changed by extensions (e.g. word wrap). */
open class ExtendableHTMLViewFactory(private val extensions: List<(Element, View) -> View?>) : HTMLEditorKit.HTMLFactory() {
    override fun create(elem: Element): View {
        var view = super.create(elem)
        for (ext in extensions) view = ext(elem, view) ?: view
        return view
    }

    object Extensions {
        /** Lets long words in paragraphs break at any character so text wraps to the view's width. */
        @JvmField val WORD_WRAP: (Element, View) -> View? = { elem, view ->
            if (view.javaClass == javax.swing.text.html.InlineView::class.java) object : javax.swing.text.html.InlineView(elem) {
                override fun getMinimumSpan(axis: Int): Float = if (axis == View.X_AXIS) 0f else super.getMinimumSpan(axis)
            } else null
        }
        @JvmField val BASE64_IMAGES: (Element, View) -> View? = { _, _ -> null }
        @JvmField val HIDPI_IMAGES: (Element, View) -> View? = { _, _ -> null }
    }
}
