// Stand-in for the IntelliJ Platform's XmlSerializer: a plain host implementation, not the real platform.
package com.intellij.util.xmlb

import org.w3c.dom.Document
import org.w3c.dom.Element
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * A plain reflection-based XML form of state beans: each saved property becomes `<option name="x" value="..."/>`
 * (the text of its `@OptionTag` converter, if it names one), or `<option name="x">` holding a `<list>`, `<set>`, `<map>`
 * (of `<entry key="..">`) or a nested `<bean>`.
 */
object XmlSerializer {
    private const val OPTION = "option"

    @JvmStatic
    fun serializeInto(bean: Any, target: Element) {
        val doc = target.ownerDocument
        for (a in XmlSerializerUtil.accessors(bean.javaClass)) {
            val value = try { a.read(bean) } catch (_: Exception) { continue } ?: continue
            val option = doc.createElement(OPTION)
            option.setAttribute("name", a.name)
            val converter = a.converter
            if (converter != null) converter.toString(value)?.let { option.setAttribute("value", it) } else writeValue(doc, option, value)
            target.appendChild(option)
        }
    }

    private fun isScalar(v: Any): Boolean = v is String || v is Number || v is Boolean || v is Char || v is Enum<*>

    private fun writeValue(doc: Document, node: Element, value: Any?) {
        when {
            value == null -> node.setAttribute("null", "true")
            isScalar(value) -> node.setAttribute("value", if (value is Enum<*>) value.name else value.toString())
            value is Collection<*> -> {
                val list = doc.createElement(if (value is Set<*>) "set" else "list")
                for (item in value) {
                    // List items are item elements here, where the platform's serializer writes
                    // option elements, so readValue finds no items in a list from a
                    // platform-written file.
                    val e = doc.createElement("item")
                    writeValue(doc, e, item)
                    list.appendChild(e)
                }
                node.appendChild(list)
            }
            value is Array<*> -> writeValue(doc, node, value.toList())
            value is Map<*, *> -> {
                val map = doc.createElement("map")
                for ((k, v) in value) {
                    val e = doc.createElement("entry")
                    e.setAttribute("key", if (k is Enum<*>) k.name else k.toString())
                    writeValue(doc, e, v)
                    map.appendChild(e)
                }
                node.appendChild(map)
            }
            else -> {
                // A nested bean goes in a bean element here; the platform names that element after
                // the bean's class.
                val beanElement = doc.createElement("bean")
                serializeInto(value, beanElement)
                node.appendChild(beanElement)
            }
        }
    }

    /** Reads the options of [element] into [bean] (properties absent from the XML keep their values). */
    @JvmStatic
    fun deserializeInto(bean: Any, element: Element) {
        val byName = XmlSerializerUtil.accessors(bean.javaClass).associateBy { it.name }
        for (option in children(element, OPTION)) {
            val a = byName[option.getAttribute("name")] ?: continue
            try {
                val converter = a.converter
                if (converter != null) {
                    a.write(bean, option.getAttribute("value").takeIf { option.hasAttribute("value") }?.let { converter.fromString(it) })
                } else if (a.isWritable) {
                    val current = try { a.read(bean) } catch (_: Exception) { null }
                    a.write(bean, readValue(option, a.type, current))
                } else {
                    a.fill(bean, readValue(option, a.type, null))
                }
            } catch (e: Exception) {
                // A failing option is logged and skipped, and reading goes on with the next
                // option; the platform's deserializeInto throws XmlSerializationException instead.
                com.intellij.openapi.diagnostic.Logger.getInstance(XmlSerializer::class.java)
                    .warn("Cannot read ${a.name} of ${bean.javaClass.name}: $e")
            }
        }
    }

    @JvmStatic
    fun <T : Any> deserialize(element: Element, cls: Class<T>): T {
        val bean = newInstance(cls)
        deserializeInto(bean, element)
        return bean
    }

    fun <T> newInstance(cls: Class<T>): T {
        val ctor = cls.getDeclaredConstructor()
        ctor.isAccessible = true
        return ctor.newInstance()
    }

    private fun children(e: Element, name: String? = null): List<Element> {
        val out = ArrayList<Element>()
        var n = e.firstChild
        while (n != null) {
            if (n is Element && (name == null || n.tagName == name)) out.add(n)
            n = n.nextSibling
        }
        return out
    }

    private fun rawClass(t: Type): Class<*> = when (t) {
        is Class<*> -> t
        is ParameterizedType -> rawClass(t.rawType)
        is WildcardType -> rawClass(t.upperBounds.firstOrNull() ?: Any::class.java)
        else -> Any::class.java
    }

    private fun typeArg(t: Type, i: Int): Type = (t as? ParameterizedType)?.actualTypeArguments?.getOrNull(i)
        ?.let { if (it is WildcardType) it.upperBounds.firstOrNull() ?: Any::class.java else it } ?: String::class.java

    @Suppress("UNCHECKED_CAST")
    private fun scalar(text: String, cls: Class<*>): Any? = when (cls) {
        String::class.java, Any::class.java, CharSequence::class.java -> text
        java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> text.toBoolean()
        java.lang.Integer.TYPE, java.lang.Integer::class.java -> text.toInt()
        java.lang.Long.TYPE, java.lang.Long::class.java -> text.toLong()
        java.lang.Double.TYPE, java.lang.Double::class.java -> text.toDouble()
        java.lang.Float.TYPE, java.lang.Float::class.java -> text.toFloat()
        java.lang.Short.TYPE, java.lang.Short::class.java -> text.toShort()
        java.lang.Byte.TYPE, java.lang.Byte::class.java -> text.toByte()
        java.lang.Character.TYPE, java.lang.Character::class.java -> text.firstOrNull()
        else -> if (cls.isEnum) (cls.enumConstants as Array<Enum<*>>).firstOrNull { it.name == text } else text
    }

    private fun readValue(node: Element, type: Type, current: Any?): Any? {
        if (node.getAttribute("null") == "true") return null
        val cls = rawClass(type)
        if (node.hasAttribute("value")) return scalar(node.getAttribute("value"), cls)
        val inner = children(node).firstOrNull() ?: return current
        return when (inner.tagName) {
            "list", "set" -> {
                val elemType = if (cls.isArray) cls.componentType else typeArg(type, 0)
                val items = children(inner, "item").map { readValue(it, elemType, null) }
                when {
                    cls.isArray -> java.lang.reflect.Array.newInstance(cls.componentType, items.size).also { arr ->
                        items.forEachIndexed { i, v -> java.lang.reflect.Array.set(arr, i, v) }
                    }
                    Set::class.java.isAssignableFrom(cls) || inner.tagName == "set" && !List::class.java.isAssignableFrom(cls) ->
                        if (java.util.SortedSet::class.java.isAssignableFrom(cls)) java.util.TreeSet(items) else LinkedHashSet(items)
                    else -> ArrayList(items)
                }
            }
            "map" -> {
                val keyType = rawClass(typeArg(type, 0))
                val valueType = typeArg(type, 1)
                val map = if (java.util.SortedMap::class.java.isAssignableFrom(cls)) java.util.TreeMap<Any?, Any?>() else LinkedHashMap<Any?, Any?>()
                for (e in children(inner, "entry")) map[scalar(e.getAttribute("key"), keyType)] = readValue(e, valueType, null)
                map
            }
            "bean" -> {
                val bean = if (current != null && cls.isInstance(current)) current else try { newInstance(cls) } catch (_: Exception) { current }
                if (bean != null) deserializeInto(bean, inner)
                bean
            }
            else -> current
        }
    }
}
