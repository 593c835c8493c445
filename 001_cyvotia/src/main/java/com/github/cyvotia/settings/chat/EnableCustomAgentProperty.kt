/*
 * Exposes ChatConfigurable.enableCustomAgent as a mutable property reference on one receiver,
 * described by getEnableCustomAgent()Z as a boolean.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.enableCustomAgent]. */
internal class EnableCustomAgentProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "enableCustomAgent",
        "getEnableCustomAgent()Z",
        0,
    ) {
    override fun get(): Any? = (receiver as ChatConfigurable).enableCustomAgent

    /**
     * The value must be a non-null Boolean; anything else throws before the flag is written.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).enableCustomAgent = value as Boolean
    }
}
