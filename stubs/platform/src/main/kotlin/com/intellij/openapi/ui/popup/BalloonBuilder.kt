// Stand-in for the IntelliJ Platform's BalloonBuilder: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import java.awt.Color
import javax.swing.JComponent

/** Collects a balloon's settings; [createBalloon] makes it. */
interface BalloonBuilder {
    fun setFillColor(color: Color): BalloonBuilder
    fun setBorderColor(color: Color): BalloonBuilder
    fun setHideOnClickOutside(hide: Boolean): BalloonBuilder
    fun setHideOnKeyOutside(hide: Boolean): BalloonBuilder
    fun setHideOnAction(hide: Boolean): BalloonBuilder
    fun setFadeoutTime(fadeoutTime: Long): BalloonBuilder
    fun setCloseButtonEnabled(enabled: Boolean): BalloonBuilder
    fun setTitle(title: String?): BalloonBuilder
    fun setAnimationCycle(time: Int): BalloonBuilder
    fun setShadow(shadow: Boolean): BalloonBuilder
    fun setDisposable(anotherDisposable: Disposable): BalloonBuilder
    fun setContent(content: JComponent): BalloonBuilder
    fun createBalloon(): Balloon
}
