/*
 * Binds ChatConfigurable.enableCodingAgent to a property reference whose get and set both cast the
 * stored receiver to ChatConfigurable.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.enableCodingAgent]. */
internal class EnableCodingAgentProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "enableCodingAgent",
        "getEnableCodingAgent()Z",
        0,
    ) {
    override fun get(): Any? = (receiver as ChatConfigurable).enableCodingAgent

    /**
     * Only a non-null Boolean is accepted; other values throw on the cast and leave the flag
     * unchanged.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).enableCodingAgent = value as Boolean
    }
}
