package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.autoAcceptDelay]. */
internal class AutoAcceptDelayProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "autoAcceptDelay",
        "getAutoAcceptDelay()I",
        0,
    ) {
    override fun get(): Any? = (receiver as ChatConfigurable).autoAcceptDelay

    /**
     * Any Number is narrowed with toInt, so 2.9 stores 2; a null or non-Number value throws before
     * anything is stored.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).autoAcceptDelay = (value as Number).toInt()
    }
}
