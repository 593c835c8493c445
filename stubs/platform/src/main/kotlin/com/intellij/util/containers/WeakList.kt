// Stand-in for com.intellij.util.containers.WeakList: a plain host implementation, not the real platform.
package com.intellij.util.containers

import java.lang.ref.WeakReference

/** A list that does not keep its elements alive; collected elements drop out. */
class WeakList<T : Any> : Iterable<T> {
    private val references = ArrayList<WeakReference<T>>()

    @Synchronized
    fun add(element: T): Boolean = references.add(WeakReference(element))

    @Synchronized
    fun remove(element: T): Boolean = references.removeIf { it.get() == null || it.get() == element }

    @Synchronized
    override fun iterator(): Iterator<T> = references.mapNotNull { it.get() }.iterator()
}
