/*
 * Exposes SettingsForm.isAutoShowCompletionsEnabled as a bound mutable property reference, so code
 * expecting a KMutableProperty0 can read and write the flag.
 */
package com.github.cyvotia.settings

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class AutoShowCompletionsProperty(
    receiver: SettingsForm
) : MutablePropertyReference0Impl(
    receiver,
    SettingsForm::class.java,
    "isAutoShowCompletionsEnabled",
    "isAutoShowCompletionsEnabled()Z",
    0
) {

    override fun get(): Any? = (receiver as SettingsForm).isAutoShowCompletionsEnabled

    /**
     * The cast throws if the value is null or not a Boolean.
     */
    override fun set(value: Any?) {
        (receiver as SettingsForm).isAutoShowCompletionsEnabled = value as Boolean
    }
}
