// Stand-in for the IntelliJ Platform's service/extension instantiation: a plain host implementation, not the real platform.
package com.intellij.serviceContainer

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import java.lang.reflect.Constructor

/**
 * Creates services, extensions, listeners and actions through their constructors: `()`, `(Project)`, `(CoroutineScope)`,
 * `(Project, CoroutineScope)` (either order), `(Application)`, `(ComponentManager)`; Kotlin `object`s give their INSTANCE.
 */
object Instantiator {
    @JvmStatic
    fun <T> create(cls: Class<T>, project: Project?, scope: (() -> CoroutineScope)?): T {
        objectInstance(cls)?.let { return it }
        val ctors = cls.declaredConstructors.filter { !it.isSynthetic }
            .sortedByDescending { it.parameterCount }
        var lastError: Throwable? = null
        for (c in ctors) {
            val args = arrayOfNulls<Any>(c.parameterCount)
            var ok = true
            for ((i, p) in c.parameterTypes.withIndex()) {
                args[i] = when {
                    Project::class.java == p -> project ?: run { ok = false; null }
                    CoroutineScope::class.java == p -> scope?.invoke() ?: run { ok = false; null }
                    Application::class.java == p -> ApplicationManager.getApplication()
                    ComponentManager::class.java == p -> project ?: ApplicationManager.getApplication()
                    else -> { ok = false; null }
                }
                if (!ok) break
            }
            if (!ok) continue
            @Suppress("UNCHECKED_CAST")
            val ctor = c as Constructor<T>
            ctor.isAccessible = true
            try {
                return ctor.newInstance(*args)
            } catch (e: java.lang.reflect.InvocationTargetException) {
                throw e.targetException
            } catch (e: Throwable) {
                lastError = e
            }
        }
        throw IllegalStateException("No usable constructor in ${cls.name}", lastError)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> objectInstance(cls: Class<T>): T? = try {
        val f = cls.getDeclaredField("INSTANCE")
        if (java.lang.reflect.Modifier.isStatic(f.modifiers) && f.type == cls) { f.isAccessible = true; f.get(null) as T } else null
    } catch (_: NoSuchFieldException) { null }
}
