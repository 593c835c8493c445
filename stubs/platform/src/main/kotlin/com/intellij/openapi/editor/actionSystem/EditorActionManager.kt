// Stand-in for the IntelliJ Platform's EditorActionManager: a plain host implementation, not the real platform.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import java.util.concurrent.ConcurrentHashMap

/**
 * The handler chains of editor actions by action id. The first time an id is asked, its chain is built: the base handler
 * (the EditorAction's own, or the host's for EditorEscape / EditorTab / EditorEnter ...) wrapped by each
 * `<editorActionHandler action="ID" implementationClass="..."/>` of plugin.xml in order (a constructor taking an
 * EditorActionHandler gets the previous handler). [setActionHandler] replaces the head of the chain.
 */
abstract class EditorActionManager {
    abstract fun getActionHandler(actionId: String): EditorActionHandler
    abstract fun setActionHandler(actionId: String, handler: EditorActionHandler): EditorActionHandler
    val typedAction: TypedAction get() = TypedAction.getInstance()

    /** Host: the base handler of [actionId] when no EditorAction supplies one. */
    abstract fun registerBaseHandler(actionId: String, handler: EditorActionHandler)

    internal abstract fun handlerChain(actionId: String, base: EditorActionHandler?): EditorActionHandler

    private class Impl : EditorActionManager() {
        private val heads = ConcurrentHashMap<String, EditorActionHandler>()
        private val bases = ConcurrentHashMap<String, EditorActionHandler>()

        override fun registerBaseHandler(actionId: String, handler: EditorActionHandler) { bases[actionId] = handler }

        override fun getActionHandler(actionId: String): EditorActionHandler = handlerChain(actionId, null)

        override fun setActionHandler(actionId: String, handler: EditorActionHandler): EditorActionHandler {
            val old = getActionHandler(actionId)
            heads[actionId] = handler
            return old
        }

        @Synchronized
        override fun handlerChain(actionId: String, base: EditorActionHandler?): EditorActionHandler {
            heads[actionId]?.let { return it }
            var h: EditorActionHandler = base ?: bases[actionId]
                ?: (try { ActionManager.getInstanceOrNull()?.getAction(actionId) as? EditorAction } catch (e: Throwable) { null })?.let { baseOf(it) }
                ?: NOTHING
            for (d in ExtensionsAreaImpl.instance.getDescriptors(EP)) {
                if (d.attributes["action"] != actionId) continue
                val cn = d.implementationClassName ?: continue
                try {
                    val cls = Class.forName(cn, true, d.classLoader)
                    val withOriginal = cls.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0] == EditorActionHandler::class.java }
                    h = if (withOriginal != null) {
                        withOriginal.isAccessible = true
                        withOriginal.newInstance(h) as EditorActionHandler
                    } else {
                        val c = cls.getDeclaredConstructor().also { it.isAccessible = true }
                        c.newInstance() as EditorActionHandler
                    }
                } catch (e: Throwable) {
                    LOG.warn("Cannot create editorActionHandler $cn for $actionId", (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e)
                }
            }
            heads[actionId] = h
            return h
        }

        private fun baseOf(action: EditorAction): EditorActionHandler? = try {
            val f = EditorAction::class.java.getDeclaredField("defaultHandler").also { it.isAccessible = true }
            f.get(action) as EditorActionHandler
        } catch (e: Throwable) { null }
    }

    companion object {
        private val LOG = Logger.getInstance(EditorActionManager::class.java)
        const val EP: String = "com.intellij.editorActionHandler"
        private val NOTHING = object : EditorActionHandler() {
            override fun isEnabledForCaret(editor: com.intellij.openapi.editor.Editor, caret: com.intellij.openapi.editor.Caret, dataContext: com.intellij.openapi.actionSystem.DataContext) = false
        }
        private val theInstance: EditorActionManager by lazy { Impl() }
        @JvmStatic fun getInstance(): EditorActionManager = theInstance
    }
}
