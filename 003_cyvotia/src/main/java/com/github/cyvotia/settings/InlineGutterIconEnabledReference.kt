/*
 * Wraps the inlineGutterIconEnabled flag of one SettingsForm as a bound, mutable property
 * reference, so callers can read and write that form's flag through get and set.
 */
package com.github.cyvotia.settings

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound mutable reference to [SettingsForm.inlineGutterIconEnabled]. */
internal class InlineGutterIconEnabledReference internal constructor(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, SettingsForm::class.java, "inlineGutterIconEnabled", "getInlineGutterIconEnabled()Z", 0
) {
    override fun get(): Any? {
        return (this.receiver as SettingsForm).inlineGutterIconEnabled
    }

    /**
     * A null or non-Boolean value makes the cast fail, and the flag keeps its value.
     */
    override fun set(value: Any?) {
        (this.receiver as SettingsForm).inlineGutterIconEnabled = value as Boolean
    }
}
