// Stand-in for the IntelliJ Platform's Ref: a plain host implementation, not the real platform.
package com.intellij.openapi.util

class Ref<T> @JvmOverloads constructor(private var value: T? = null) {
    fun get(): T? = value
    fun set(value: T?) { this.value = value }
    fun isNull(): Boolean = value == null
    fun setIfNull(value: T?): Boolean {
        if (this.value == null) { this.value = value; return true }
        return false
    }
    override fun toString(): String = value.toString()

    companion object {
        @JvmStatic
        fun <T> create(): Ref<T> = Ref()

        @JvmStatic
        fun <T> create(value: T?): Ref<T> = Ref(value)

        @JvmStatic
        fun <T> deref(ref: Ref<T>?): T? = ref?.get()
    }
}
