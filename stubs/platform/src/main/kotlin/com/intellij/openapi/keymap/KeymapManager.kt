// Stand-in for the IntelliJ Platform's KeymapManager: a plain host implementation, not the real platform.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.KeyStroke

/** One keymap ("$default") holding the plugin.xml `<keyboard-shortcut>`s and the host's own editor keys. */
open class KeymapManager {
    val activeKeymap: Keymap = DefaultKeymap()

    /**
     * Only the single keymap is known here, so any other name gives null, while the platform can
     * also find its other keymaps by name.
     */
    fun getKeymap(name: String): Keymap? = if (name == activeKeymap.name || name == "\$default") activeKeymap else null

    /**
     * The listener is dropped, so it is never told of keymap or shortcut changes, unlike the
     * platform, which notifies registered listeners.
     */
    fun addKeymapManagerListener(listener: KeymapManagerListener, parentDisposable: com.intellij.openapi.Disposable) {}

    class DefaultKeymap : Keymap {
        private val shortcuts = ConcurrentHashMap<String, CopyOnWriteArrayList<Shortcut>>()
        override val name: String get() = "\$default"
        override val presentableName: String get() = "Default"
        override val actionIds: Array<String> get() = shortcuts.keys.toTypedArray()
        override fun getShortcuts(actionId: String?): Array<Shortcut> = actionId?.let { shortcuts[it]?.toTypedArray() } ?: emptyArray()
        override fun getShortcuts(action: AnAction): Array<Shortcut> =
            ActionManager.getInstance().getId(action)?.let { getShortcuts(it) } ?: action.shortcutSet.shortcuts
        override fun getActionIds(keyStroke: KeyStroke): Array<String> =
            shortcuts.filterValues { l -> l.any { it is KeyboardShortcut && it.firstKeyStroke == keyStroke && it.secondKeyStroke == null } }.keys.toTypedArray()
        override fun getActionIds(shortcut: Shortcut): Array<String> = shortcuts.filterValues { shortcut in it }.keys.toTypedArray()
        /**
         * Adding a shortcut fires no shortcutChanged event here, unlike the platform.
         */
        override fun addShortcut(actionId: String, shortcut: Shortcut) {
            val list = shortcuts.getOrPut(actionId) { CopyOnWriteArrayList() }
            if (shortcut !in list) list.add(shortcut)
        }
        override fun removeShortcut(actionId: String, shortcut: Shortcut) { shortcuts[actionId]?.remove(shortcut) }
        override fun removeAllActionShortcuts(actionId: String) { shortcuts.remove(actionId) }
    }

    companion object {
        const val DEFAULT_IDEA_KEYMAP = "\$default"

        @JvmStatic
        fun getInstance(): KeymapManager = ApplicationManager.getApplication().getService(KeymapManager::class.java)
    }
}
