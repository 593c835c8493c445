/*
 * Wraps a Kotlin lambda as a Swing action that runs it on each actionPerformed, ignoring the
 * event.
 */
package com.github.cyvotia.onboarding.pages

import java.awt.event.ActionEvent
import javax.swing.AbstractAction

class ProgressAction(
    private val action: () -> Unit
) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent?) {
        action()
    }

    public override fun clone(): Any {
        return super.clone()
    }
}
