/*
 * Exposes ChatConfigurable.enableSubAgent as a mutable property reference; Z in the getter
 * signature marks a boolean value.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.enableSubAgent]. */
internal class EnableSubAgentProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "enableSubAgent",
        "getEnableSubAgent()Z",
        0,
    ) {
    /**
     * The receiver cast throws if the reference was built on anything other than a
     * ChatConfigurable.
     */
    override fun get(): Any? = (receiver as ChatConfigurable).enableSubAgent

    /**
     * Only a non-null Boolean is accepted; other values throw.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).enableSubAgent = value as Boolean
    }
}
