// Stand-in for the IntelliJ Platform's extension area: a plain host implementation, not the real platform.
package com.intellij.openapi.extensions.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.Instantiator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * All extensions declared in the loaded plugin.xml files, by qualified extension point name (e.g.
 * `com.intellij.inline.completion.provider`, `com.github.cyvotia.languageIdSupport`). Each extension is created once,
 * on first use: for a point declared with `beanClass=` (or a bean class registered with [registerBeanClass]) the bean
 * is created and its fields filled from the XML attributes; otherwise the class named by `implementation`,
 * `implementationClass`, `instance`, `serviceImplementation`, `factoryClass` or `className` is created.
 */
class ExtensionsAreaImpl {
    /** One `<tag .../>` of an `<extensions>` block. */
    class ExtensionDescriptor(
        val pointName: String,
        val attributes: Map<String, String>,
        val element: org.w3c.dom.Element?,
        val plugin: PluginDescriptor?,
        val classLoader: ClassLoader,
    ) {
        @Volatile internal var instance: Any? = null
        @Volatile internal var failed = false
        val implementationClassName: String?
            get() = IMPL_ATTRS.firstNotNullOfOrNull { attributes[it] }
        val order: String? get() = attributes["order"]
        val id: String? get() = attributes["id"]
    }

    /** Declared points: qualified name -> interface or bean class name. */
    private val pointInterfaces = ConcurrentHashMap<String, String>()
    private val pointBeanClasses = ConcurrentHashMap<String, String>()
    private val descriptors = ConcurrentHashMap<String, CopyOnWriteArrayList<ExtensionDescriptor>>()
    private val beanClasses = ConcurrentHashMap<String, Class<*>>()

    fun declarePoint(name: String, interfaceName: String?, beanClassName: String?) {
        if (interfaceName != null) pointInterfaces[name] = interfaceName
        if (beanClassName != null) pointBeanClasses[name] = beanClassName
    }

    /** Makes extensions of [pointName] instances of [beanClass] filled from the XML attributes (used by platform stand-ins). */
    fun registerBeanClass(pointName: String, beanClass: Class<*>) {
        beanClasses[pointName] = beanClass
    }

    fun addDescriptor(d: ExtensionDescriptor) {
        descriptors.getOrPut(d.pointName) { CopyOnWriteArrayList() }.add(d)
    }

    /** The raw declarations of [pointName] (attributes of the XML tags). */
    fun getDescriptors(pointName: String): List<ExtensionDescriptor> = sorted(descriptors[pointName] ?: emptyList())

    private fun sorted(list: List<ExtensionDescriptor>): List<ExtensionDescriptor> {
        val first = list.filter { it.order?.contains("first") == true }
        val last = list.filter { it.order?.contains("last") == true }
        return first + list.filter { it !in first && it !in last } + last
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getExtensions(pointName: String): List<T> =
        getDescriptors(pointName).mapNotNull { instantiate(it) as T? }

    fun instantiate(d: ExtensionDescriptor): Any? {
        d.instance?.let { return it }
        if (d.failed) return null
        synchronized(d) {
            d.instance?.let { return it }
            try {
                val beanClass = beanClasses[d.pointName]
                    ?: pointBeanClasses[d.pointName]?.let { Class.forName(it, true, d.classLoader) }
                val created: Any = if (beanClass != null) {
                    createBean(beanClass, d)
                } else {
                    val cn = d.implementationClassName ?: throw IllegalStateException("no implementation class")
                    // a `(CoroutineScope)` constructor (e.g. an inline completion provider) gets a child scope of the application
                    Instantiator.create(Class.forName(cn, true, d.classLoader), null) {
                        (com.intellij.openapi.application.ApplicationManager.getApplicationOrNull() as? com.intellij.serviceContainer.ComponentManagerImpl)?.childScope(cn)
                            ?: kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)
                    }
                }
                if (created is PluginAware && d.plugin != null) created.setPluginDescriptor(d.plugin)
                d.instance = created
                return created
            } catch (e: Throwable) {
                d.failed = true
                LOG.warn("Cannot create extension of ${d.pointName} ${d.attributes}: $e", e)
                return null
            }
        }
    }

    private fun createBean(beanClass: Class<*>, d: ExtensionDescriptor): Any {
        val bean = Instantiator.create(beanClass, null, null)
        for ((key, value) in d.attributes) setBeanAttribute(bean, key, value)
        // nested simple tags <tag>text</tag>
        d.element?.let { el ->
            var n = el.firstChild
            while (n != null) {
                if (n is org.w3c.dom.Element) setBeanAttribute(bean, n.tagName, n.textContent.trim())
                n = n.nextSibling
            }
        }
        return bean
    }

    private fun setBeanAttribute(bean: Any, key: String, value: String) {
        var c: Class<*>? = bean.javaClass
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                val attrName = f.getAnnotation(com.intellij.util.xmlb.annotations.Attribute::class.java)?.value?.takeIf { it.isNotEmpty() }
                    ?: f.getAnnotation(com.intellij.util.xmlb.annotations.Tag::class.java)?.value?.takeIf { it.isNotEmpty() }
                    ?: f.name
                if (attrName != key && f.name != key) continue
                if (java.lang.reflect.Modifier.isStatic(f.modifiers)) continue
                f.isAccessible = true
                val v: Any? = when (f.type) {
                    String::class.java -> value
                    java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value.toBoolean()
                    java.lang.Integer.TYPE, java.lang.Integer::class.java -> value.toIntOrNull() ?: 0
                    else -> return
                }
                f.set(bean, v)
                return
            }
            c = c.superclass
        }
    }

    /** Adds an already created extension (tests). */
    fun registerExtension(pointName: String, extension: Any, parentDisposable: Disposable?) {
        val d = ExtensionDescriptor(pointName, emptyMap(), null, null, extension.javaClass.classLoader ?: javaClass.classLoader)
        d.instance = extension
        addDescriptor(d)
        if (parentDisposable != null) Disposer.register(parentDisposable) { descriptors[pointName]?.remove(d) }
    }

    fun point(name: String): Point = Point(name)

    inner class Point(val name: String) {
        fun registerExtension(extension: Any, parentDisposable: Disposable) = registerExtension(name, extension, parentDisposable)
        val extensionList: List<Any> get() = getExtensions(name)
    }

    fun clear() {
        descriptors.clear()
        pointInterfaces.clear()
        pointBeanClasses.clear()
    }

    companion object {
        private val LOG = Logger.getInstance(ExtensionsAreaImpl::class.java)
        private val IMPL_ATTRS = listOf("implementation", "implementationClass", "instance", "serviceImplementation", "factoryClass", "className", "class")

        @JvmStatic
        val instance: ExtensionsAreaImpl = ExtensionsAreaImpl()
    }
}
