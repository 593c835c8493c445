/*
 * Wraps ChatConfigurable.toolConfirmAutoApprove in a mutable property reference bound to one
 * receiver, described by getToolConfirmAutoApprove()Z as a boolean.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.toolConfirmAutoApprove]. */
internal class ToolConfirmAutoApproveProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "toolConfirmAutoApprove",
        "getToolConfirmAutoApprove()Z",
        0,
    ) {
    override fun get(): Any? = (receiver as ChatConfigurable).toolConfirmAutoApprove

    /**
     * A null or non-Boolean value throws on the cast, so the stored auto-approve flag stays as it
     * was.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).toolConfirmAutoApprove = value as Boolean
    }
}
