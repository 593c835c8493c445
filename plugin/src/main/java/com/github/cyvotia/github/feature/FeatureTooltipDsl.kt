package com.github.cyvotia.github.feature

import javax.swing.Icon

/** What a feature tooltip may show besides its text. */
interface FeatureTooltipDsl {
    fun icon(value: Icon): FeatureTooltipDsl
    fun header(value: String): FeatureTooltipDsl
    fun link(text: String, url: String): FeatureTooltipDsl
}
