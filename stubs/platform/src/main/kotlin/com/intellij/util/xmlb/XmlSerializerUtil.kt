// Stand-in for the IntelliJ Platform's XmlSerializerUtil: a plain host implementation, not the real platform.
package com.intellij.util.xmlb

import com.intellij.util.xmlb.annotations.Transient
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Type

/** Bean accessors shared by copyBean and the host's XML state serializer. */
object XmlSerializerUtil {
    /**
     * One saved property of a bean: a public field, a field of any visibility marked with a storage annotation, or a
     * getter (with a setter, or returning a mutable collection/map that is filled in place).
     */
    class Accessor(val name: String, val type: Type, val rawType: Class<*>, private val fld: Field?, private val getter: Method?, private val setter: Method?,
                   private val backing: Field? = null) {
        val isWritable: Boolean get() = fld != null || setter != null

        /** The property's `@OptionTag(converter = ...)`, which turns its value to and from the stored text. */
        @Suppress("UNCHECKED_CAST")
        val converter: Converter<Any>? by lazy {
            val tag = listOfNotNull(fld, backing).firstNotNullOfOrNull { it.getAnnotation(com.intellij.util.xmlb.annotations.OptionTag::class.java) }
                ?: getter?.getAnnotation(com.intellij.util.xmlb.annotations.OptionTag::class.java)
            tag?.converter?.java?.takeIf { Converter::class.java.isAssignableFrom(it) }?.let { XmlSerializer.newInstance(it) as Converter<Any> }
        }
        fun read(bean: Any): Any? = if (fld != null) fld.get(bean) else getter!!.invoke(bean)
        fun write(bean: Any, value: Any?) {
            if (fld != null) fld.set(bean, value) else setter?.invoke(bean, value)
        }

        /** Puts [value]'s items into the read-only property's collection or map; one that cannot change gets a copy in its field. */
        @Suppress("UNCHECKED_CAST")
        fun fill(bean: Any, value: Any?) {
            try {
                when (val target = read(bean)) {
                    is MutableCollection<*> -> { (target as MutableCollection<Any?>).clear(); if (value is Collection<*>) target.addAll(value) }
                    is MutableMap<*, *> -> { (target as MutableMap<Any?, Any?>).clear(); if (value is Map<*, *>) target.putAll(value) }
                }
            } catch (e: UnsupportedOperationException) {
                val field = backing ?: throw e
                field.isAccessible = true
                field.set(bean, when (value) { is Set<*> -> LinkedHashSet(value); is Collection<*> -> ArrayList(value); is Map<*, *> -> LinkedHashMap(value); else -> value })
            }
        }
    }

    /** Annotations that make a field of any visibility a saved property. */
    private val STORAGE_ANNOTATIONS = listOf(com.intellij.util.xmlb.annotations.OptionTag::class.java, com.intellij.util.xmlb.annotations.XCollection::class.java,
        com.intellij.util.xmlb.annotations.Attribute::class.java, com.intellij.util.xmlb.annotations.Tag::class.java,
        com.intellij.util.xmlb.annotations.Property::class.java, com.intellij.util.xmlb.annotations.XMap::class.java)

    private val cache = java.util.concurrent.ConcurrentHashMap<Class<*>, List<Accessor>>()

    @JvmStatic
    fun accessors(cls: Class<*>): List<Accessor> = cache.getOrPut(cls) { computeAccessors(cls) }

    private fun isTransient(vararg elements: java.lang.reflect.AnnotatedElement?): Boolean =
        elements.any { it != null && (it.isAnnotationPresent(Transient::class.java) || it.isAnnotationPresent(java.beans.Transient::class.java)) }

    private fun computeAccessors(cls: Class<*>): List<Accessor> {
        val result = LinkedHashMap<String, Accessor>()
        // public fields (Java beans, @JvmField)
        for (f in cls.fields) {
            if (Modifier.isStatic(f.modifiers) || Modifier.isFinal(f.modifiers) || Modifier.isTransient(f.modifiers) || isTransient(f)) continue
            result[f.name] = Accessor(f.name, f.genericType, f.type, f, null, null)
        }
        // annotated fields, private ones included (they win over a getter/setter pair of the same name)
        for (c in generateSequence(cls as Class<*>?) { it.superclass }.takeWhile { it != Any::class.java }) for (f in c.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || Modifier.isPublic(f.modifiers) || isTransient(f)) continue
            if (STORAGE_ANNOTATIONS.none { f.isAnnotationPresent(it) }) continue
            f.isAccessible = true
            val name = listOfNotNull(f.getAnnotation(com.intellij.util.xmlb.annotations.OptionTag::class.java)?.value,
                f.getAnnotation(com.intellij.util.xmlb.annotations.XCollection::class.java)?.propertyElementName,
                f.getAnnotation(com.intellij.util.xmlb.annotations.XMap::class.java)?.propertyElementName,
                f.getAnnotation(com.intellij.util.xmlb.annotations.Attribute::class.java)?.value,
                f.getAnnotation(com.intellij.util.xmlb.annotations.Tag::class.java)?.value).firstOrNull { it.isNotEmpty() } ?: f.name
            if (name !in result) result[name] = Accessor(name, f.genericType, f.type, f, null, null)
        }
        // getter/setter pairs
        val methods = cls.methods.filter { !Modifier.isStatic(it.modifiers) && it.declaringClass != Any::class.java }
        for (g in methods) {
            if (g.parameterCount != 0 || g.returnType == Void.TYPE) continue
            val n = g.name
            val prop = when {
                n.startsWith("get") && n.length > 3 -> n.substring(3)
                n.startsWith("is") && n.length > 2 && (g.returnType == java.lang.Boolean.TYPE || g.returnType == java.lang.Boolean::class.java) -> n.substring(2)
                else -> continue
            }
            if (n == "getClass" || n == "getModificationCount" || n == "getStateModificationCount") continue
            val name = prop.replaceFirstChar { it.lowercaseChar() }
            if (name in result) continue
            val setter = methods.firstOrNull { it.name == "set$prop" && it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(g.returnType) }
            val backing = generateSequence(cls as Class<*>?) { it.superclass }.mapNotNull { c ->
                c.declaredFields.firstOrNull { it.name == name || it.name == "$name\$delegate" }
            }.firstOrNull()
            if (isTransient(g, setter, backing)) continue
            if (backing != null && Modifier.isTransient(backing.modifiers)) continue
            val mutableContainer = Collection::class.java.isAssignableFrom(g.returnType) || Map::class.java.isAssignableFrom(g.returnType)
            if (setter == null && !(mutableContainer && backing != null)) continue
            result[name] = Accessor(name, g.genericReturnType, g.returnType, null, g, setter, backing)
        }
        return result.values.toList()
    }

    /** The values of the saved properties, for equals/hashCode of state beans. */
    @JvmStatic
    fun beanValues(bean: Any): Map<String, Any?> = accessors(bean.javaClass).associate { it.name to it.read(bean) }

    /** Copies every saved property of [from] onto [to] (collections and maps are copied in place when read-only). */
    @JvmStatic
    fun <T : Any> copyBean(from: T, to: T) {
        if (from === to) return
        for (a in accessors(from.javaClass)) {
            val value = a.read(from)
            if (!a.isWritable) a.fill(to, value)
            else a.write(to, when (value) { is Set<*> -> LinkedHashSet(value); is List<*> -> ArrayList(value); is Map<*, *> -> LinkedHashMap(value); else -> value }
                .takeIf { a.rawType.isInstance(it) } ?: value)
        }
    }

    @JvmStatic
    fun <T : Any> createCopy(from: T): T {
        val copy = from.javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        copyBean(from, copy)
        return copy
    }
}
