/*
 * Wraps the isAutoShowCompletionsEnabled flag of one SettingsForm as a bound, mutable property
 * reference, so callers can read and write that form's flag through get and set.
 */
package com.github.cyvotia.settings

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound mutable reference to [SettingsForm.isAutoShowCompletionsEnabled]. */
internal class AutoShowCompletionsEnabledReference internal constructor(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, SettingsForm::class.java, "isAutoShowCompletionsEnabled", "isAutoShowCompletionsEnabled()Z", 0
) {
    override fun get(): Any? {
        return (this.receiver as SettingsForm).isAutoShowCompletionsEnabled
    }

    /**
     * A null or non-Boolean value makes the cast fail, and the flag keeps its value.
     */
    override fun set(value: Any?) {
        (this.receiver as SettingsForm).isAutoShowCompletionsEnabled = value as Boolean
    }
}
