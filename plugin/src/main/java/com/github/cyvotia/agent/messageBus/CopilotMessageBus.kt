/*
 * Dispatches a call on a topic's listener interface to every handler subscribed to that topic,
 * synchronously on the calling thread. syncPublisher builds one proxy per topic. Its invocation
 * handler, from createPublisher, reads the topic's handler list under the read lock and calls the
 * invoked method on each handler through a cached MethodHandle. subscribe adds handlers under the
 * write lock and, given a parent Disposable, removes them when that parent is disposed. Method
 * handles are shared by all bus instances through the companion map, keyed by the reflected
 * Method.
 */
package com.github.cyvotia.agent.messageBus

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * A simple message bus implementation for Copilot. Handlers are invoked synchronously on the
 * publishing thread through a dynamic proxy of the topic's listener interface.
 */
class CopilotMessageBus {

  /**
   * Handlers per topic in subscription order, changed only under the write lock.
   */
  private val handlers = mutableMapOf<Topic<*>, MutableList<Any>>()
  /**
   * One proxy per topic, created on the first syncPublisher call and reused afterwards.
   */
  private val publishers = ConcurrentHashMap<Topic<*>, Any>()
  private val lock = ReentrantReadWriteLock()

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    @Suppress("UNCHECKED_CAST")
    return publishers.computeIfAbsent(
      topic
    ) {
      val listenerClass = topic.listenerClass
      val publisher = createPublisher(topic)
      Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass), publisher)
    } as L
  }

  /**
   * Adding the same handler twice makes it run twice per publish, and each disposal removes only
   * its first remaining occurrence.
   */
  fun <L : Any> subscribe(topic: Topic<L>, handler: L, parentDisposable: Disposable? = null) {
    lock.write {
      handlers.putIfAbsent(topic, mutableListOf())
      handlers[topic]!!.add(handler)
    }

    if (parentDisposable != null) {
      Disposer.register(parentDisposable) {
        lock.write {
          handlers[topic]?.remove(handler)
        }
      }
    }
  }

  private fun createPublisher(topic: Topic<*>): InvocationHandler {
    return InvocationHandler { proxy, method, args ->
      val topicHandlers =
        lock.read {
          // A topic that has never had a subscriber returns at once without calling anything.
          handlers[topic]?.toList() ?: return@InvocationHandler Any()
        }

      val methodHandle = getOrCreateMethodHandle(method, args)

      for (handler in topicHandlers) {
        // No-argument methods call the handle with the handler as receiver; otherwise the handler
        // is bound and the argument array is passed whole, for the spreader handle to unpack into
        // parameters.
        if (args == null || args.isEmpty()) {
          methodHandle.invoke(handler)
        } else {
          methodHandle.bindTo(handler).invoke(args)
        }
      }

      // Every listener method returns a fresh Any through the proxy, so publisher calls are useful
      // only for their effect.
      Any()
    }
  }

  /**
   * The handle is built once per Method; for a two-argument method it is the unreflected handle
   * spread over a two-element Object array, sized from the args of the first call.
   */
  private fun getOrCreateMethodHandle(method: Method, args: Array<Any?>?): MethodHandle {
    return methodHandles.computeIfAbsent(
      method,
      { m ->
        val handle =
          try {
            lookup.unreflect(m)
          } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
          }

        // Methods with arguments are invoked with the whole argument array spread over the parameters
        if (args == null) handle else handle.asSpreader(Array<Any?>::class.java, args.size)
      },
    )
  }

  companion object {
    /**
     * Lookup from this class used to unreflect listener methods; an IllegalAccessException is
     * rethrown as a RuntimeException.
     */
    private val lookup: MethodHandles.Lookup = MethodHandles.lookup()
    private val methodHandles = ConcurrentHashMap<Method, MethodHandle>()
  }
}
