// Stand-in for the IntelliJ Platform's BalloonPopupBuilderImpl: a plain host implementation, not the real platform.
package com.intellij.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder
import java.awt.Color
import javax.swing.JComponent

class BalloonBuilderImpl(private var content: JComponent) : BalloonBuilder {
    private var fill: Color? = null
    private var border: Color? = null
    private var hideOnClick = true
    private var hideOnKey = true
    private var fadeout = 0L
    private var close = false
    private var title: String? = null
    private var disposable: Disposable? = null

    override fun setFillColor(color: Color) = apply { fill = color }
    override fun setBorderColor(color: Color) = apply { border = color }
    override fun setHideOnClickOutside(hide: Boolean) = apply { hideOnClick = hide }
    override fun setHideOnKeyOutside(hide: Boolean) = apply { hideOnKey = hide }
    /**
     * The argument is ignored here, whereas the platform builder uses it to hide the balloon when
     * an action runs.
     */
    override fun setHideOnAction(hide: Boolean) = this
    override fun setFadeoutTime(fadeoutTime: Long) = apply { fadeout = fadeoutTime }
    override fun setCloseButtonEnabled(enabled: Boolean) = apply { close = enabled }
    override fun setTitle(title: String?) = apply { this.title = title }
    /**
     * Ignored here, as is the shadow flag below; the platform balloon uses both for its animation
     * and shadow.
     */
    override fun setAnimationCycle(time: Int) = this
    override fun setShadow(shadow: Boolean) = this
    override fun setDisposable(anotherDisposable: Disposable) = apply { disposable = anotherDisposable }
    override fun setContent(content: JComponent) = apply { this.content = content }
    override fun createBalloon(): Balloon = BalloonImpl(content, fill, border, title, close, hideOnClick, hideOnKey, fadeout, disposable)
}
