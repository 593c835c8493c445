// Stand-in for the IntelliJ Platform's ComponentPredicate: a plain host implementation, not the real platform.
package com.intellij.ui.layout

/** A boolean condition on components that tells listeners when it changes. */
abstract class ComponentPredicate : () -> Boolean {
    abstract fun addListener(listener: (Boolean) -> Unit)

    /**
     * These are plain methods, not infix as in the platform, so the form "a and b" does not
     * compile against this stub; callers must write a.and(b).
     */
    fun and(other: ComponentPredicate): ComponentPredicate = combine(this, other) { a, b -> a && b }
    fun or(other: ComponentPredicate): ComponentPredicate = combine(this, other) { a, b -> a || b }
    fun not(): ComponentPredicate {
        val base = this
        return object : ComponentPredicate() {
            override fun invoke(): Boolean = !base()
            override fun addListener(listener: (Boolean) -> Unit) = base.addListener { listener(!it) }
        }
    }

    companion object {
        @JvmField val TRUE: ComponentPredicate = constant(true)
        @JvmField val FALSE: ComponentPredicate = constant(false)
        @JvmStatic fun constant(value: Boolean): ComponentPredicate = object : ComponentPredicate() {
            override fun invoke(): Boolean = value
            override fun addListener(listener: (Boolean) -> Unit) {}
        }
        @JvmStatic fun fromValue(value: Boolean): ComponentPredicate = constant(value)

        private fun combine(a: ComponentPredicate, b: ComponentPredicate, op: (Boolean, Boolean) -> Boolean) = object : ComponentPredicate() {
            override fun invoke(): Boolean = op(a(), b())
            override fun addListener(listener: (Boolean) -> Unit) {
                a.addListener { listener(invoke()) }
                b.addListener { listener(invoke()) }
            }
        }
    }
}
