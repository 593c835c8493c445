/*
 * Binds ChatConfigurable.enableSkills to a property reference whose get and set both cast the
 * stored receiver to ChatConfigurable.
 */
package com.github.cyvotia.settings.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable property reference to [ChatConfigurable.enableSkills]. */
internal class EnableSkillsProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        ChatConfigurable::class.java,
        "enableSkills",
        "getEnableSkills()Z",
        0,
    ) {
    override fun get(): Any? = (receiver as ChatConfigurable).enableSkills

    /**
     * The value must be a non-null Boolean; any other value throws before the setting is written.
     */
    override fun set(value: Any?) {
        (receiver as ChatConfigurable).enableSkills = value as Boolean
    }
}
