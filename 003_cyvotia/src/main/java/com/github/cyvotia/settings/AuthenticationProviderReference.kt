/*
 * Wraps the authenticationProvider property of one SettingsForm as a bound, mutable property
 * reference, so callers can read and write that form's value through get and set.
 */
package com.github.cyvotia.settings

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound mutable reference to [SettingsForm.authenticationProvider]. */
internal class AuthenticationProviderReference internal constructor(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, SettingsForm::class.java, "authenticationProvider", "getAuthenticationProvider()Ljava/lang/String;", 0
) {
    override fun get(): Any? {
        return (this.receiver as SettingsForm).authenticationProvider
    }

    /**
     * A null or non-String value makes the cast fail, and nothing is written.
     */
    override fun set(value: Any?) {
        (this.receiver as SettingsForm).authenticationProvider = value as String
    }
}
