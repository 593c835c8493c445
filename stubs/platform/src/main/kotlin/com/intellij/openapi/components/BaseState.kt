// Stand-in for the IntelliJ Platform's BaseState: a plain host implementation, not the real platform.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A state bean whose properties are declared by delegates (`string()`, `property()`, `enum()`, `list()`, `map()`,
 * `stringSet()`...). Setting a property through its delegate bumps the modification count; in-place changes of
 * collections call [incrementModificationCount] by hand.
 */
abstract class BaseState {
    @Volatile
    @Transient
    private var modCount: Long = 0

    val modificationCount: Long get() = modCount

    fun incrementModificationCount() {
        modCount++
    }

    private inner class Prop<V>(private var value: V) : ReadWriteProperty<BaseState, V> {
        override fun getValue(thisRef: BaseState, property: KProperty<*>): V = value
        override fun setValue(thisRef: BaseState, property: KProperty<*>, value: V) {
            if (this.value != value) {
                this.value = value
                incrementModificationCount()
            }
        }
    }

    protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = Prop(defaultValue)

    protected fun <V> property(initialValue: V): ReadWriteProperty<BaseState, V> = Prop(initialValue)

    protected fun property(defaultValue: Int = 0): ReadWriteProperty<BaseState, Int> = Prop(defaultValue)

    protected fun property(defaultValue: Long = 0L): ReadWriteProperty<BaseState, Long> = Prop(defaultValue)

    protected fun property(defaultValue: Float = 0f): ReadWriteProperty<BaseState, Float> = Prop(defaultValue)

    protected fun property(defaultValue: Boolean = false): ReadWriteProperty<BaseState, Boolean> = Prop(defaultValue)

    /**
     * isDefault is ignored here, while the platform uses it to tell when the nested state equals
     * its default and need not be saved.
     */
    protected fun <V : BaseState?> property(initialValue: V, @Suppress("UNUSED_PARAMETER") isDefault: (V) -> Boolean): ReadWriteProperty<BaseState, V> = Prop(initialValue)

    protected fun <E : Enum<E>> enum(defaultValue: E?, @Suppress("UNUSED_PARAMETER") clazz: Class<E>): ReadWriteProperty<BaseState, E?> = Prop(defaultValue)

    protected inline fun <reified E : Enum<E>> enum(defaultValue: E): ReadWriteProperty<BaseState, E> = enumProperty(defaultValue)

    protected inline fun <reified E : Enum<E>> enum(): ReadWriteProperty<BaseState, E?> = enumProperty<E?>(null)

    @PublishedApi
    internal fun <E> enumProperty(defaultValue: E): ReadWriteProperty<BaseState, E> = Prop(defaultValue)

    protected fun <V> list(): ReadWriteProperty<BaseState, MutableList<V>> = Prop(ArrayList())

    protected fun <V> treeSet(): ReadWriteProperty<BaseState, MutableSet<V>> = Prop(sortedSetOf<Comparable<Any>>() as MutableSet<V>)

    protected fun stringSet(): ReadWriteProperty<BaseState, MutableSet<String>> = Prop(LinkedHashSet())

    protected fun <V> stringSet(@Suppress("UNUSED_PARAMETER") defaultValue: V): ReadWriteProperty<BaseState, MutableSet<String>> = Prop(LinkedHashSet())

    protected fun <K, V> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = Prop(HashMap())

    protected fun <K, V> linkedMap(): ReadWriteProperty<BaseState, MutableMap<K, V>> = Prop(LinkedHashMap())

    protected fun <K, V> map(value: MutableMap<K, V>): ReadWriteProperty<BaseState, MutableMap<K, V>> = Prop(value)

    fun copyFrom(other: BaseState) {
        com.intellij.util.xmlb.XmlSerializerUtil.copyBean(other, this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        return com.intellij.util.xmlb.XmlSerializerUtil.beanValues(this) == com.intellij.util.xmlb.XmlSerializerUtil.beanValues(other)
    }

    override fun hashCode(): Int = com.intellij.util.xmlb.XmlSerializerUtil.beanValues(this).hashCode()
}
