/*
 * Gives message contents named property-change listeners checked by reflection. Each listener is
 * stored under a property name. Changes made through the observable delegate are passed to that
 * name's listeners on the EDT. The check on the name and type runs only when a listener is
 * registered.
 */
package com.github.cyvotia.agent.message

import com.intellij.openapi.application.runInEdt
import com.intellij.util.containers.ContainerUtil
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.typeOf

sealed class PropertyChangeAwareMessageContent : MessageContent {
    /**
     * One composite listener per property name, created on the first registration and grown by
     * later ones.
     */
    private val listeners = mutableMapOf<String, CompositeListener<*>>()

    private val eventQueue = mutableMapOf<String, MutableList<Pair<Any, Any>>>()

    /**
     * Only names that already have listeners dispatch anything; the call is queued or run through
     * runInEdt, so listeners always see the change on the EDT.
     */
    protected fun <T : Any> firePropertyChange(name: String, old: T, new: T) {
        val listener = listeners[name]?.castTo<T>()
        if (listener == null) {
            synchronized(eventQueue) { eventQueue.getOrPut(name) { mutableListOf() }.add(old to new) }
            return
        }
        runInEdt { listener(old, new) }
    }

    /**
     * Passes the changes of the property made while it had no listener to its listeners, in order.
     */
    protected fun processEventQueue(name: String) {
        val events = synchronized(eventQueue) { eventQueue.remove(name) } ?: return
        val listener = listeners[name]?.castTo<Any>() ?: return
        runInEdt { events.forEach { (old, new) -> listener(old, new) } }
    }

    protected inline fun <reified T> addPropertyChangeListener(
        propName: String,
        noinline listener: (T, T) -> Unit
    ) {
        // typeOf keeps the full static type, including nullability, so registering as String
        // against a String? property fails the check.
        addPropertyChangeListener(propName, typeOf<T>(), listener)
    }

    protected fun <T> addPropertyChangeListener(
        propName: String,
        propType: KType,
        listener: (T, T) -> Unit
    ) {
        ensurePropertyValid(propName, propType)

        if (propName in listeners) {
            listeners[propName]?.castTo<T>()?.add(listener)
        } else {
            listeners[propName] = CompositeListener(listener)
        }
    }

    protected fun <T> removePropertyChangeListener(propName: String, listener: (T, T) -> Unit) {
        listeners[propName]?.castTo<T>()?.remove(listener)
    }

    /**
     * Looks up a member property of the runtime class by name and throws IllegalArgumentException
     * if none exists or its declared return type differs from the requested one.
     */
    private fun ensurePropertyValid(propName: String, propType: KType) {
        val property =
            this::class.memberProperties.find { it.name == propName }
                ?: throw IllegalArgumentException(
                    "Property $propName not found in ${this::class.simpleName}"
                )

        if (property.returnType != propType) {
            throw IllegalArgumentException(
                "Property $propName has type ${property.returnType} but expected $propType"
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> CompositeListener<*>.castTo() = this as? CompositeListener<T>

    private class CompositeListener<T>(
        private val listeners: MutableList<(T, T) -> Unit> = ContainerUtil.createLockFreeCopyOnWriteList()
    ) : Function2<T, T, Unit> {
        constructor(vararg listeners: (T, T) -> Unit) : this(ContainerUtil.createLockFreeCopyOnWriteList<(T, T) -> Unit>().apply { addAll(listeners) })

        // Calls every registered listener in order with the old and new value.
        override fun invoke(old: T, new: T) {
            listeners.forEach { it(old, new) }
        }

        fun add(listener: (T, T) -> Unit) {
            listeners += listener
        }

        // Removal goes by equality, so callers must pass the same lambda instance they added.
        fun remove(listener: (T, T) -> Unit) {
            listeners -= listener
        }
    }

    companion object {
        /**
         * Delegates.observable runs after every assignment, even when old and new are equal, and
         * reports under the Kotlin property's own name, which is the key listeners must register
         * with.
         */
        fun <T : Any> PropertyChangeAwareMessageContent.delegateObservable(initialValue: T): ReadWriteProperty<Any, T> =
            Delegates.observable(initialValue) { property, old, new ->
                firePropertyChange(property.name, old, new)
            }
    }
}
