/*
 * Binds ChatConfigurable.maxToolCallingLoop as a mutable property reference; the getter signature
 * ends in I, marking an int value.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.maxToolCallingLoop]. */
internal class MaxToolCallingLoopProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "maxToolCallingLoop",
        "getMaxToolCallingLoop()I",
        0,
    ) {
    override fun get(): Any? = (receiver as ChatConfigurable).maxToolCallingLoop

    /**
     * Any Number is narrowed with toInt, so 3.7 stores 3 and a Long beyond the int range wraps;
     * null throws.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).maxToolCallingLoop = (value as Number).toInt()
    }
}
