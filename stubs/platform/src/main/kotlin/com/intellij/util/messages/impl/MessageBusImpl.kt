// Stand-in for the IntelliJ Platform's message bus implementation: a plain host implementation, not the real platform.
package com.intellij.util.messages.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A synchronous message bus: `syncPublisher(topic)` is a proxy that calls every subscriber of the topic in turn on the
 * calling thread. A child bus (the project's) also delivers TO_CHILDREN topics published on its parent (the application's).
 */
class MessageBusImpl(private val owner: String, override val parent: MessageBusImpl? = null) : MessageBus {
    private val connections = CopyOnWriteArrayList<Connection>()
    private val children = CopyOnWriteArrayList<MessageBusImpl>()
    private val publishers = ConcurrentHashMap<Topic<*>, Any>()
    @Volatile private var disposed = false

    /** Extra subscribers declared in plugin.xml, created lazily: topic listener class name -> factories. */
    private val lazyListeners = ConcurrentHashMap<String, MutableList<() -> Any?>>()
    private val lazyCreated = ConcurrentHashMap<String, List<Any>>()

    init {
        parent?.children?.add(this)
    }

    fun addLazyListener(topicClassName: String, factory: () -> Any?) {
        lazyListeners.getOrPut(topicClassName) { CopyOnWriteArrayList() }.add(factory)
    }

    override fun connect(): MessageBusConnection = Connection().also { connections.add(it) }

    override fun connect(parentDisposable: Disposable): MessageBusConnection {
        val c = connect()
        if (!Disposer.tryRegister(parentDisposable, c)) c.disconnect()
        return c
    }

    override fun connect(coroutineScope: CoroutineScope): MessageBusConnection {
        val c = connect()
        coroutineScope.coroutineContext[Job]?.invokeOnCompletion { c.disconnect() }
        return c
    }

    @Suppress("UNCHECKED_CAST")
    override fun <L> syncPublisher(topic: Topic<L>): L = publishers.getOrPut(topic) {
        Proxy.newProxyInstance(topic.getListenerClass().classLoader, arrayOf(topic.getListenerClass()), Publisher(topic))
    } as L

    override fun isDisposed(): Boolean = disposed

    override fun dispose() {
        if (disposed) return
        disposed = true
        children.toList().forEach { it.dispose() }
        connections.toList().forEach { it.disconnect() }
        connections.clear()
        parent?.children?.remove(this)
    }

    override fun toString(): String = "MessageBus($owner)"

    private fun collectHandlers(topic: Topic<*>, out: MutableList<Any>, downward: Boolean) {
        if (disposed) return
        for (c in connections) out.addAll(c.handlersOf(topic))
        val className = topic.getListenerClass().name
        val factories = lazyListeners[className]
        if (factories != null) {
            val created = lazyCreated.computeIfAbsent(className) {
                factories.mapNotNull { f ->
                    try { f() } catch (e: Throwable) {
                        LOG.error("Cannot create listener for $className", e); null
                    }
                }
            }
            out.addAll(created)
        }
        // Only TO_CHILDREN topics reach child buses here; TO_PARENT and TO_DIRECT_CHILDREN topics
        // reach only this bus, unlike the platform, which sends them up to parents or to direct
        // children.
        if (downward && topic.getBroadcastDirection() == Topic.BroadcastDirection.TO_CHILDREN) {
            for (child in children) child.collectHandlers(topic, out, true)
        }
    }

    private inner class Publisher(private val topic: Topic<*>) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
            if (method.declaringClass == Any::class.java) {
                return when (method.name) {
                    "toString" -> "Publisher($topic)"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.get(0)
                    else -> null
                }
            }
            val handlers = ArrayList<Any>()
            collectHandlers(topic, handlers, true)
            for (h in handlers) {
                try {
                    method.isAccessible = true
                    method.invoke(h, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    val cause = e.targetException
                    if (cause is ProcessCanceledException) throw cause
                    LOG.error("Error delivering ${method.name} of $topic to $h", cause)
                } catch (e: Throwable) {
                    LOG.error("Error delivering ${method.name} of $topic to $h", e)
                }
            }
            return defaultValue(method.returnType)
        }
    }

    private inner class Connection : MessageBusConnection {
        private val handlers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

        fun handlersOf(topic: Topic<*>): List<Any> = handlers[topic] ?: emptyList()

        override fun <L> subscribe(topic: Topic<L>, handler: L) {
            handlers.getOrPut(topic) { CopyOnWriteArrayList() }.add(handler)
        }

        override fun disconnect() {
            connections.remove(this)
            handlers.clear()
        }

        override fun dispose() = disconnect()
    }

    companion object {
        private val LOG = Logger.getInstance(MessageBusImpl::class.java)

        private fun defaultValue(type: Class<*>): Any? = when (type) {
            java.lang.Boolean.TYPE -> false
            java.lang.Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            java.lang.Double.TYPE -> 0.0
            java.lang.Float.TYPE -> 0f
            java.lang.Short.TYPE -> 0.toShort()
            java.lang.Byte.TYPE -> 0.toByte()
            java.lang.Character.TYPE -> 0.toChar()
            else -> null
        }
    }
}
