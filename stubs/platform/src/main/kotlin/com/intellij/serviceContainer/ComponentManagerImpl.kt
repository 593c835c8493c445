// Stand-in for the IntelliJ Platform's service container: a plain host implementation, not the real platform.
package com.intellij.serviceContainer

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.impl.stores.StateStore
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.impl.MessageBusImpl
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The application's or a project's service container: services are created lazily on first [getService] (light
 * `@Service` classes of the matching level, or the plugin.xml `<applicationService>`/`<projectService>` registrations),
 * get a child coroutine scope when their constructor asks for one, get their persisted state loaded, and are disposed
 * (last created first) when the container is disposed.
 */
abstract class ComponentManagerImpl(
    private val debugName: String,
    val parentContainer: ComponentManagerImpl?,
) : UserDataHolderBase(), ComponentManager {
    abstract val level: Service.Level

    /** The container's scope; cancelled when it is disposed. */
    val coroutineScope: CoroutineScope = CoroutineScope(
        SupervisorJob(parentContainer?.coroutineScope?.coroutineContext?.get(Job)) + Dispatchers.Default + CoroutineName(debugName)
    )

    private val bus: MessageBusImpl = MessageBusImpl(debugName, parentContainer?.bus)
    override val messageBus: MessageBus get() = bus
    val messageBusImpl: MessageBusImpl get() = bus

    private val services = ConcurrentHashMap<Class<*>, Any>()
    private val created = CopyOnWriteArrayList<Any>()
    private val locks = ConcurrentHashMap<Class<*>, Any>()
    private val creating = ThreadLocal.withInitial { HashSet<Class<*>>() }

    @Volatile private var disposed = false
    override val isDisposed: Boolean get() = disposed

    abstract val stateStore: StateStore

    /** The plugin.xml registrations of this level, by interface (or implementation) class name. */
    protected abstract fun registrations(): Map<String, ServiceDescriptor>

    protected open fun projectForInjection(): Project? = null

    /** A new child scope of the container's scope (what a `(CoroutineScope)` service constructor gets). */
    fun childScope(name: String): CoroutineScope =
        CoroutineScope(SupervisorJob(coroutineScope.coroutineContext[Job]) + Dispatchers.Default + CoroutineName(name))

    @Suppress("UNCHECKED_CAST")
    override fun <T> getService(serviceClass: Class<T>): T {
        services[serviceClass]?.let { return it as T }
        if (disposed) {
            LOG.warn("$debugName is disposed; service ${serviceClass.name} requested")
        }
        val lock = locks.computeIfAbsent(serviceClass) { Any() }
        synchronized(lock) {
            services[serviceClass]?.let { return it as T }
            val implClass = implementationOf(serviceClass) ?: return null as T
            val inProgress = creating.get()
            if (!inProgress.add(serviceClass)) {
                throw IllegalStateException("Cyclic service initialization: ${serviceClass.name} (in $debugName)")
            }
            try {
                val instance = Instantiator.create(implClass, projectForInjection()) { childScope(implClass.name) }
                if (instance is PersistentStateComponent<*>) {
                    try {
                        stateStore.initComponent(instance)
                    } catch (e: Throwable) {
                        LOG.error("Cannot load state of ${implClass.name}", e)
                    }
                }
                services[serviceClass] = instance as Any
                created.add(instance)
                if (instance is Disposable && !disposed) Disposer.register(this, instance)
                return instance as T
            } finally {
                inProgress.remove(serviceClass)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass] as T?

    private fun implementationOf(serviceClass: Class<*>): Class<*>? {
        val reg = registrations()[serviceClass.name]
        if (reg != null) {
            val app = ApplicationManager.getApplicationOrNull()
            val name = when {
                app != null && app.isUnitTestMode && reg.testServiceImplementation != null -> reg.testServiceImplementation
                app != null && app.isHeadlessEnvironment && reg.headlessImplementation != null -> reg.headlessImplementation
                else -> reg.serviceImplementation
            }
            return Class.forName(name, true, reg.classLoader)
        }
        val ann = serviceClass.getAnnotation(Service::class.java) ?: return null
        val levels = ann.value.toList().ifEmpty { Service.Level.entries }
        if (level !in levels) return null
        if (serviceClass.isInterface || java.lang.reflect.Modifier.isAbstract(serviceClass.modifiers)) return null
        return serviceClass
    }

    /** Replaces a service (tests); the old instance comes back when [parentDisposable] is disposed. */
    fun <T : Any> replaceService(serviceClass: Class<T>, instance: T, parentDisposable: Disposable) {
        val old = services.put(serviceClass, instance)
        Disposer.register(parentDisposable) {
            if (old != null) services[serviceClass] = old else services.remove(serviceClass)
            if (instance is Disposable) Disposer.dispose(instance)
        }
    }

    /** Registers an already made service (host internals). */
    fun <T : Any> registerServiceInstance(serviceClass: Class<T>, instance: T) {
        services[serviceClass] = instance
        created.add(instance)
    }

    /** Creates the services registered with `preload="true"`. */
    fun preloadServices() {
        for (d in registrations().values) {
            // Only "true" and "await" count here, and both are created synchronously one after
            // another, whereas the platform also knows "notHeadless" and "notLightEdit", preloads
            // services concurrently and waits only for the "await" ones.
            if (d.preload == "true" || d.preload == "await") {
                try {
                    getService(Class.forName(d.key, true, d.classLoader))
                } catch (e: Throwable) {
                    LOG.warn("Cannot preload ${d.key}: $e")
                }
            }
        }
    }

    fun createdServices(): List<Any> = created.toList()

    /** Saves the state of every created persistent service. */
    fun saveState() {
        for (s in created) {
            if (s is PersistentStateComponent<*>) {
                try {
                    stateStore.save(s)
                } catch (e: Throwable) {
                    LOG.warn("Cannot save state of ${s.javaClass.name}", e)
                }
            }
        }
    }

    override fun dispose() {
        if (disposed) return
        disposed = true
        coroutineScope.cancel()
        bus.dispose()
        services.clear()
        created.clear()
    }

    override fun toString(): String = debugName

    companion object {
        private val LOG = Logger.getInstance(ComponentManagerImpl::class.java)
    }
}
