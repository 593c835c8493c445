// Stand-in for the IntelliJ Platform's Disposer: a plain host implementation, not the real platform.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import java.util.IdentityHashMap

/** A tree of disposables: disposing a parent disposes its children first (last registered first). */
object Disposer {
    private val lock = Any()
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val parents = IdentityHashMap<Disposable, Disposable>()
    private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        if (!tryRegister(parent, child)) {
            // A disposed parent raises IllegalStateException here, while the real Disposer throws
            // IncorrectOperationException.
            throw IllegalStateException("Parent is already disposed: $parent")
        }
    }

    @JvmStatic
    fun tryRegister(parent: Disposable, child: Disposable): Boolean {
        synchronized(lock) {
            if (isDisposed(parent)) return false
            if (parent === child) throw IllegalArgumentException("Cannot register to itself")
            val old = parents.remove(child)
            if (old != null) children[old]?.remove(child)
            children.getOrPut(parent) { ArrayList() }.add(child)
            parents[child] = parent
            return true
        }
    }

    @JvmStatic
    fun isDisposed(disposable: Disposable): Boolean {
        if (disposable is CheckedDisposable && disposable !is CheckedImpl) return disposable.isDisposed
        synchronized(lock) { return disposable in disposed }
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val order = ArrayList<Disposable>()
        synchronized(lock) {
            if (disposable in disposed) return
            collect(disposable, order)
            for (d in order) disposed.add(d)
            val p = parents.remove(disposable)
            if (p != null) children[p]?.remove(disposable)
        }
        for (d in order) {
            try {
                d.dispose()
            } catch (e: Throwable) {
                Logger.getInstance(Disposer::class.java).error("Error disposing $d", e)
            }
        }
    }

    /** Children first (in reverse registration order), then the node itself. */
    private fun collect(d: Disposable, out: MutableList<Disposable>) {
        val kids = children.remove(d)
        if (kids != null) {
            for (k in kids.asReversed()) {
                parents.remove(k)
                if (k !in disposed) collect(k, out)
            }
        }
        out.add(d)
    }

    @JvmStatic
    fun newDisposable(): Disposable = newDisposable("newDisposable")

    @JvmStatic
    fun newDisposable(debugName: String): Disposable = Named(debugName)

    @JvmStatic
    fun newDisposable(parent: Disposable): Disposable = newDisposable(parent, "newDisposable")

    @JvmStatic
    fun newDisposable(parent: Disposable, debugName: String): Disposable = Named(debugName).also { register(parent, it) }

    @JvmStatic
    fun newCheckedDisposable(): CheckedDisposable = CheckedImpl("newCheckedDisposable")

    @JvmStatic
    fun newCheckedDisposable(debugName: String): CheckedDisposable = CheckedImpl(debugName)

    @JvmStatic
    fun newCheckedDisposable(parent: Disposable): CheckedDisposable = CheckedImpl("newCheckedDisposable").also { register(parent, it) }

    @JvmStatic
    fun newCheckedDisposable(parent: Disposable, debugName: String): CheckedDisposable = CheckedImpl(debugName).also { register(parent, it) }

    @JvmStatic
    fun getParent(disposable: Disposable): Disposable? = synchronized(lock) { parents[disposable] }

    private class Named(private val name: String) : Disposable {
        override fun dispose() {}
        override fun toString(): String = name
    }

    private class CheckedImpl(private val name: String) : CheckedDisposable {
        override val isDisposed: Boolean get() = synchronized(lock) { this in disposed }
        override fun dispose() {}
        override fun toString(): String = name
    }
}
