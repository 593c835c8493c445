/*
 * Exposes ChatConfigurable.enableCodeReview as a mutable property reference; Z in the getter
 * signature marks a boolean value.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.enableCodeReview]. */
internal class EnableCodeReviewProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "enableCodeReview",
        "getEnableCodeReview()Z",
        0,
    ) {
    /**
     * The receiver cast throws if the reference was built on anything other than a
     * ChatConfigurable.
     */
    override fun get(): Any? = (receiver as ChatConfigurable).enableCodeReview

    /**
     * Only a non-null Boolean is accepted; other values throw on the cast.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).enableCodeReview = value as Boolean
    }
}
