/*
 * Binds ChatConfigurable.trustToolAnnotations as a mutable property reference on the given
 * receiver, with boolean getter signature getTrustToolAnnotations()Z.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.trustToolAnnotations]. */
internal class TrustToolAnnotationsProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "trustToolAnnotations",
        "getTrustToolAnnotations()Z",
        0,
    ) {
    override fun get(): Any? = (receiver as ChatConfigurable).trustToolAnnotations

    /**
     * The value must be a non-null Boolean; anything else throws before the setting is written.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).trustToolAnnotations = value as Boolean
    }
}
