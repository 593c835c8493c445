/*
 * Exposes ChatConfigurable.enableAgentMode as a mutable property reference on one receiver, with
 * the getter signature getEnableAgentMode()Z describing a boolean.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.enableAgentMode]. */
internal class EnableAgentModeProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "enableAgentMode",
        "getEnableAgentMode()Z",
        0,
    ) {
    override fun get(): Any? = (receiver as ChatConfigurable).enableAgentMode

    /**
     * The value must be a non-null Boolean; anything else throws on the cast before the flag
     * changes.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).enableAgentMode = value as Boolean
    }
}
