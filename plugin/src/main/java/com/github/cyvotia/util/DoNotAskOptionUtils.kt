/*
 * Adapts a getter and setter for a stored suppressed flag into a dialog's do-not-ask checkbox,
 * inverting between shown and suppressed.
 */
package com.github.cyvotia.util

import com.intellij.openapi.ui.DialogWrapper

class DoNotAskOptionUtils (private val getSuppressed: () -> Boolean, private val setSuppressed: (Boolean) -> Unit) : DialogWrapper.DoNotAskOption {
    override fun isToBeShown(): Boolean {
        return !getSuppressed()
    }

    override fun setToBeShown(value: Boolean, exitCode: Int) {
        setSuppressed(!value);
    }

    override fun canBeHidden(): Boolean {
        return true
    }

    /**
     * Cancelling the dialog leaves the stored flag unchanged.
     */
    override fun shouldSaveOptionsOnCancel(): Boolean {
        return false
    }

    override fun getDoNotShowMessage(): String {
        return "Do not ask again"
    }
}
