// Stand-in for the IntelliJ Platform's ExtensionPointName: a plain host implementation, not the real platform.
package com.intellij.openapi.extensions

import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import java.util.function.Consumer

/** Names an extension point; its extensions come from the loaded plugin.xml files (see ExtensionsAreaImpl). */
class ExtensionPointName<T : Any>(val name: String) {
    val extensionList: List<T> get() = ExtensionsAreaImpl.instance.getExtensions(name)

    val extensions: List<T> get() = extensionList

    fun getExtensions(@Suppress("UNUSED_PARAMETER") areaInstance: Any?): List<T> = extensionList

    fun hasAnyExtensions(): Boolean = extensionList.isNotEmpty()

    fun lazySequence(): Sequence<T> = extensionList.asSequence()

    fun forEachExtensionSafe(consumer: Consumer<in T>) {
        for (e in extensionList) {
            try { consumer.accept(e) } catch (t: Throwable) {
                com.intellij.openapi.diagnostic.Logger.getInstance(ExtensionPointName::class.java).error(t)
            }
        }
    }

    fun <V : T> findExtension(cls: Class<V>): V? = extensionList.firstOrNull { cls.isInstance(it) }?.let { cls.cast(it) }

    fun <V : T> findExtensionOrFail(cls: Class<V>): V = findExtension(cls) ?: throw IllegalStateException("No $cls in $name")

    fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull(predicate)

    /** Registers [extension] until [parentDisposable] is disposed (for tests). */
    fun point(): ExtensionsAreaImpl.Point = ExtensionsAreaImpl.instance.point(name)

    fun addExtensionPointListener(listener: ExtensionPointListener<T>, parentDisposable: com.intellij.openapi.Disposable?) {}

    override fun toString(): String = name

    companion object {
        @JvmStatic
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}
