/*
 * Collects an optional icon, header and link for a tooltip and turns them into a FeatureTooltip
 * backed by the platform GotItTooltip. The setters can be chained in any order because each
 * returns the builder, but only values set before build are applied to the tooltip.
 */
package com.github.cyvotia.github.feature

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.GotItTooltip

import java.awt.Component
import java.awt.Point
import java.net.URL

import javax.swing.Icon
import javax.swing.JComponent

/**
 * Only id and text take part in data-class equality and copying, because icon, header and link are
 * fields in the class body.
 */
data class FeatureTooltipBuilder(private val id: String, private val text: String) : FeatureTooltipDsl {
    private var icon: Icon? = null
    private var header: String? = null
    private var link: Link? = null

    override fun icon(value: Icon) = apply { icon = value }
    override fun header(value: String) = apply { header = value }
    override fun link(text: String, url: String) = apply { link = Link(text, url) }

    fun build(): FeatureTooltip = object : FeatureTooltip {
        private val tooltip = GotItTooltip(this@FeatureTooltipBuilder.id, text).apply {
            this@FeatureTooltipBuilder.icon?.let { withIcon(it) }
            this@FeatureTooltipBuilder.header?.let { withHeader(it) }
            this@FeatureTooltipBuilder.link?.let {
                // A malformed URL just leaves the tooltip without a link
                try {
                    withBrowserLink(it.text, URL(it.url))
                } catch (e: Throwable) {
                }
            }
        }

        override val id = tooltip.id

        override fun show(
            component: JComponent,
            position: Balloon.Position,
            pointProvider: (Component, Balloon) -> Point
        ) {
            // Any failure while setting the position or showing is caught and dropped, so a call
            // may simply show nothing.
            try {
                tooltip.position = position
                tooltip.show(component, pointProvider)
            } catch (e: Throwable) {
            }
        }
    }
}
