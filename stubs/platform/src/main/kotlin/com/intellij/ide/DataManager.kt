// Stand-in for the IntelliJ Platform's DataManager: a plain host implementation, not the real platform.
package com.intellij.ide

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

/**
 * Builds data contexts from Swing components: walking from the component up the parents, it asks UiDataProvider /
 * DataProvider components and the providers registered with [registerDataProvider]; then the host's global rules
 * ([addGlobalRule]: e.g. the editor stand-in supplies EDITOR / VIRTUAL_FILE of the selected editor of the project);
 * PROJECT comes from the frame the component sits in (or the only open project). As in the platform, what the
 * UiDataProvider components give is taken when the context is made (their lazy values are computed when asked).
 */
open class DataManager {
    /** A rule asked last: (project of the context or null, data id) -> data or null. */
    fun interface GlobalRule {
        fun getData(project: Project?, dataId: String, context: DataContext): Any?
    }

    private val rules = CopyOnWriteArrayList<GlobalRule>()

    fun addGlobalRule(rule: GlobalRule) { rules.add(rule) }

    fun removeGlobalRule(rule: GlobalRule) { rules.remove(rule) }

    fun getDataContext(component: Component?): DataContext = ComponentContext(component)

    fun getDataContext(): DataContext = getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)

    val dataContextFromFocusAsync: Promise<DataContext> get() = resolvedPromise(getDataContext())

    fun <T> saveInDataContext(dataContext: DataContext?, key: Key<T>, data: T?) {}

    fun <T> loadFromDataContext(dataContext: DataContext, key: Key<T>): T? = null

    private inner class ComponentContext(private val component: Component?) : DataContext {
        private val snapshots: Map<Component, SnapshotSink> = generateSequence(component) { it.parent }.filter { it is UiDataProvider }
            .associateWith { c -> SnapshotSink().also { try { (c as UiDataProvider).uiDataSnapshot(it) } catch (_: Throwable) {} } }

        override fun getData(dataId: String): Any? {
            if (dataId == LangDataKeys.CONTEXT_COMPONENT.name) return component
            var c: Component? = component
            while (c != null) {
                val v = snapshots[c]?.get(dataId) ?: fromComponent(c, dataId)
                if (v != null) return v
                c = c.parent
            }
            val project = if (dataId == CommonDataKeys.PROJECT.name) null else getData(CommonDataKeys.PROJECT.name) as Project?
            for (r in rules) {
                val v = try { r.getData(project, dataId, this) } catch (_: Throwable) { null }
                if (v != null) return v
            }
            if (dataId == CommonDataKeys.PROJECT.name) {
                return com.intellij.openapi.project.ProjectManager.getInstanceIfCreated()?.openProjects?.singleOrNull()
            }
            return null
        }

        override fun toString(): String = "DataContext(${component?.javaClass?.simpleName})"
    }

    private fun fromComponent(c: Component, dataId: String): Any? {
        if (c is DataProvider) {
            c.getData(dataId)?.let { return it }
        }
        if (c is JComponent) {
            (c.getClientProperty(PROVIDER_KEY) as? DataProvider)?.getData(dataId)?.let { return it }
        }
        return null
    }

    /** One component's data: values as they were when the context was made, lazy ones computed on request. */
    private class SnapshotSink : DataSink {
        private val values = HashMap<String, () -> Any?>()
        fun get(dataId: String): Any? = values[dataId]?.invoke()
        override fun <T : Any> set(key: DataKey<T>, data: T?) {
            if (data != null) values.putIfAbsent(key.name) { data }
        }
        override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) {
            values.putIfAbsent(key.name, data)
        }
    }

    companion object {
        private const val PROVIDER_KEY = "host.dataProvider"
        private val instance = DataManager()

        @JvmStatic
        fun getInstance(): DataManager = instance

        @JvmStatic
        fun registerDataProvider(component: JComponent, provider: DataProvider) {
            component.putClientProperty(PROVIDER_KEY, provider)
        }

        @JvmStatic
        fun removeDataProvider(component: JComponent) {
            component.putClientProperty(PROVIDER_KEY, null)
        }

        @JvmStatic
        fun getDataProvider(component: JComponent): DataProvider? = component.getClientProperty(PROVIDER_KEY) as? DataProvider
    }
}
