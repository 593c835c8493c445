/*
 * Binds ChatConfigurable.inlineGutterIconEnabled as a mutable property reference on the given
 * receiver, described by getInlineGutterIconEnabled with boolean return Z.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.inlineGutterIconEnabled]. */
internal class InlineGutterIconEnabledProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "inlineGutterIconEnabled",
        "getInlineGutterIconEnabled()Z",
        0,
    ) {
    /**
     * Reads through the receiver cast, which throws if the receiver is not a ChatConfigurable.
     */
    override fun get(): Any? = (receiver as ChatConfigurable).inlineGutterIconEnabled

    override fun set(value: Any?) {
        (receiver as ChatConfigurable).inlineGutterIconEnabled = value as Boolean
    }
}
