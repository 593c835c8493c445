// Stand-in for the IntelliJ Platform's JBLabel: a plain host implementation, not the real platform.
package com.intellij.ui.components

import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.SwingConstants

open class JBLabel : JLabel {
    constructor() : super()
    constructor(text: String?) : super(text)
    constructor(text: String?, horizontalAlignment: Int) : super(text, horizontalAlignment)
    constructor(image: Icon?) : super(image)
    constructor(text: String?, icon: Icon?, horizontalAlignment: Int) : super(text, icon, horizontalAlignment)

    private var copyable = false
    /**
     * Both flags have no effect here; the platform makes copyable text selectable and lets text
     * wrap.
     */
    fun setCopyable(copyable: Boolean): JBLabel = apply { this.copyable = copyable }
    fun setAllowAutoWrapping(allow: Boolean): JBLabel = this
    fun withFont(font: java.awt.Font): JBLabel = apply { this.font = font }
    fun withBorder(border: javax.swing.border.Border?): JBLabel = apply { this.border = border }
    fun setComponentStyle(style: Any?) {}

    companion object {
        const val LEFT = SwingConstants.LEFT
        const val CENTER = SwingConstants.CENTER
        const val RIGHT = SwingConstants.RIGHT
    }
}
