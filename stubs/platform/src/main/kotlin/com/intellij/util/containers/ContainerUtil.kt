// Stand-in for the IntelliJ Platform's ContainerUtil: a plain host implementation, not the real platform.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
    /** A list that is safe to iterate while others add or remove elements. */
    @JvmStatic
    fun <T> createLockFreeCopyOnWriteList(): MutableList<T> = CopyOnWriteArrayList()

    /** A concurrent map for caches; this host keeps its values strongly. */
    @JvmStatic
    fun <K : Any, V : Any> createConcurrentWeakValueMap(): ConcurrentMap<K, V> = ConcurrentHashMap()
}
