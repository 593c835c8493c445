/*
 * Wraps the isShowIdeCompletionsSideBySideEnabled flag of one SettingsForm as a bound, mutable
 * property reference, so callers can read and write that form's flag through get and set.
 */
package com.github.cyvotia.settings

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound mutable reference to [SettingsForm.isShowIdeCompletionsSideBySideEnabled]. */
internal class ShowIdeCompletionsSideBySideReference internal constructor(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, SettingsForm::class.java, "isShowIdeCompletionsSideBySideEnabled", "isShowIdeCompletionsSideBySideEnabled()Z", 0
) {
    override fun get(): Any? {
        return (this.receiver as SettingsForm).isShowIdeCompletionsSideBySideEnabled
    }

    /**
     * A null or non-Boolean value makes the cast fail, so the form's flag is left unchanged.
     */
    override fun set(value: Any?) {
        (this.receiver as SettingsForm).isShowIdeCompletionsSideBySideEnabled = value as Boolean
    }
}
