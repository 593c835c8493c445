/*
 * Wraps ChatConfigurable.isAutoScrollToBottomEnabled in a mutable property reference; the JVM
 * signature keeps the is-prefixed getter name unchanged, and Z marks a boolean return.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.isAutoScrollToBottomEnabled]. */
internal class IsAutoScrollToBottomEnabledProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "isAutoScrollToBottomEnabled",
        "isAutoScrollToBottomEnabled()Z",
        0,
    ) {
    override fun get(): Any? = (receiver as ChatConfigurable).isAutoScrollToBottomEnabled

    /**
     * A null or non-Boolean value throws on the cast, so the stored flag is left untouched.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).isAutoScrollToBottomEnabled = value as Boolean
    }
}
