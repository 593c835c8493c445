// Stand-in for the IntelliJ Platform's SimpleDataContext: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

class SimpleDataContext private constructor(private val map: Map<String, Any?>, private val parent: DataContext?) : DataContext {
    override fun getData(dataId: String): Any? = if (map.containsKey(dataId)) map[dataId] else parent?.getData(dataId)

    class Builder internal constructor(private val parent: DataContext?) {
        private val map = LinkedHashMap<String, Any?>()
        fun <T> add(key: DataKey<in T>, value: T?): Builder { if (value != null) map[key.name] = value; return this }
        // A new builder is returned and the receiver keeps its old parent, so the result must be
        // used; the platform's builder sets its own parent and returns itself.
        fun setParent(parent: DataContext?): Builder = Builder(parent).also { it.map.putAll(map) }
        fun addAll(context: DataContext, vararg keys: DataKey<*>): Builder {
            for (k in keys) context.getData(k.name)?.let { map[k.name] = it }
            return this
        }
        fun build(): DataContext = SimpleDataContext(LinkedHashMap(map), parent)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder(null)

        @JvmStatic
        fun getProjectContext(project: Project?): DataContext = builder().add(CommonDataKeys.PROJECT, project).build()

        @JvmStatic
        fun <T> getSimpleContext(key: DataKey<in T>, data: T, parent: DataContext?): DataContext = Builder(parent).add(key, data).build()

        @JvmStatic
        fun <T> getSimpleContext(key: DataKey<in T>, data: T): DataContext = getSimpleContext(key, data, null)

        @JvmStatic
        fun getSimpleContext(dataId: String, data: Any?, parent: DataContext?): DataContext = SimpleDataContext(mapOf(dataId to data), parent)
    }
}
