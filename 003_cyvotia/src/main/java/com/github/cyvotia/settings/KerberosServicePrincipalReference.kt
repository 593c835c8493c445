/*
 * Wraps the kerberosServicePrincipal property of one SettingsForm as a bound, mutable property
 * reference, so callers can read and write that form's value through get and set.
 */
package com.github.cyvotia.settings

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound mutable reference to [SettingsForm.kerberosServicePrincipal]. */
internal class KerberosServicePrincipalReference internal constructor(receiver: Any?) : MutablePropertyReference0Impl(
    receiver, SettingsForm::class.java, "kerberosServicePrincipal", "getKerberosServicePrincipal()Ljava/lang/String;", 0
) {
    override fun get(): Any? {
        return (this.receiver as SettingsForm).kerberosServicePrincipal
    }

    /**
     * A null or non-String value makes the cast fail, and nothing is written.
     */
    override fun set(value: Any?) {
        (this.receiver as SettingsForm).kerberosServicePrincipal = value as String
    }
}
