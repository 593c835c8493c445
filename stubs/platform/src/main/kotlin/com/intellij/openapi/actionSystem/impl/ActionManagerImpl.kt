// Stand-in for the IntelliJ Platform's action manager: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.impl

import com.intellij.DynamicBundle
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionPopupMenu
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.Anchor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import org.w3c.dom.Element
import java.awt.Component
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JPopupMenu

/**
 * Registered actions by id. The host's standard groups (main menu and its submenus, popup menus) exist from the start
 * as empty DefaultActionGroups, so that plugin.xml `<add-to-group>` finds them; [loadPluginActions] reads the plugin's
 * `<actions>`: `<action>`, `<group>` (nested), `<reference>`, `<separator>`, `<add-to-group>`, `<keyboard-shortcut>`.
 */
class ActionManagerImpl : ActionManager() {
    private val actions = ConcurrentHashMap<String, AnAction>()
    private val ids = java.util.Collections.synchronizedMap(java.util.IdentityHashMap<AnAction, String>())

    /**
     * The standard host groups start empty here, and MainMenu holds only the nine submenus added
     * below; in the platform these groups come already filled with the platform's own actions.
     */
    init {
        for ((id, text) in HOST_GROUPS) {
            val popup = id.endsWith("Menu") && id != "MainMenu" && id !in setOf("EditorPopupMenu", "BasicEditorPopupMenu", "ProjectViewPopupMenu", "EditorTabPopupMenu")
            registerAction(id, DefaultActionGroup(text, popup))
        }
        val main = actions["MainMenu"] as DefaultActionGroup
        for (m in listOf("FileMenu", "EditMenu", "ViewMenu", "CodeMenu", "RunMenu", "ToolsMenu", "VcsGroups", "WindowMenu", "HelpMenu")) main.add(actions[m]!!)
        // the host's own Run menu entry: a finished test run read from a JUnit XML report
        registerAction("ImportTestsFromFile", com.intellij.execution.testframework.sm.runner.history.actions.ImportTestsFromFileAction())
        (actions["RunMenu"] as DefaultActionGroup).add(actions["ImportTestsFromFile"]!!)
        (actions["ToolsMenu"] as DefaultActionGroup).isPopup = true
        (actions["VcsGroups"] as DefaultActionGroup).isPopup = true
        // the editor's own actions (EditorEscape/Tab/Enter) and the inline completion actions, with their keys
        com.intellij.openapi.editor.actionSystem.HostEditorActions.registerAll(this)
        // File > Settings… and Save All, VCS > Commit…
        com.intellij.ide.actions.HostMenuActions.registerAll(this)
    }

    override fun getAction(actionId: String): AnAction? = actions[actionId]
    /**
     * This gives back the real action object, because processAction creates each plugin action as
     * soon as it is read; the platform registers stubs and creates the action only when it is
     * first needed.
     */
    override fun getActionOrStub(id: String): AnAction? = actions[id]
    override fun getId(action: AnAction): String? = ids[action]

    /**
     * Registering a second time under the same id replaces the first action and drops its reverse
     * id mapping; the platform reports the duplicate id as an error and keeps the first action.
     */
    override fun registerAction(actionId: String, action: AnAction) {
        val old = actions.put(actionId, action)
        if (old != null) ids.remove(old)
        ids[action] = actionId
    }

    /**
     * The plugin id is ignored; the platform records which plugin owns the action.
     */
    override fun registerAction(actionId: String, action: AnAction, pluginId: PluginId?) = registerAction(actionId, action)

    override fun unregisterAction(actionId: String) {
        actions.remove(actionId)?.let { ids.remove(it) }
    }

    override fun replaceAction(actionId: String, newAction: AnAction) {
        val old = actions[actionId]
        registerAction(actionId, newAction)
        if (old != null) {
            for (g in actions.values) if (g is DefaultActionGroup) g.replaceAction(old, newAction)
        }
    }

    override fun getActionIdList(idPrefix: String): List<String> = actions.keys.filter { it.startsWith(idPrefix) }.sorted()
    override fun getActionIds(idPrefix: String): Array<String> = getActionIdList(idPrefix).toTypedArray()
    override fun isGroup(actionId: String): Boolean = actions[actionId] is ActionGroup

    override fun getKeyboardShortcut(actionId: String): KeyboardShortcut? =
        KeymapManager.getInstance().activeKeymap.getShortcuts(actionId).filterIsInstance<KeyboardShortcut>().firstOrNull()

    override fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
        ActionToolbarImpl(place, group, horizontal)

    override fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu = object : ActionPopupMenu {
        private var target: JComponent? = null
        override val place: String get() = place
        override val actionGroup: ActionGroup get() = group
        override val component: JPopupMenu by lazy {
            val menu = JPopupMenu()
            menu.addPopupMenuListener(object : javax.swing.event.PopupMenuListener {
                override fun popupMenuWillBecomeVisible(e: javax.swing.event.PopupMenuEvent?) {
                    menu.removeAll()
                    MenuBuilder.fill(menu, group, place) { DataManager.getInstance().getDataContext(target ?: menu.invoker) }
                }
                override fun popupMenuWillBecomeInvisible(e: javax.swing.event.PopupMenuEvent?) {}
                override fun popupMenuCanceled(e: javax.swing.event.PopupMenuEvent?) {}
            })
            menu
        }
        override fun setTargetComponent(component: JComponent) { target = component }
    }

    override fun tryToExecute(action: AnAction, inputEvent: InputEvent?, contextComponent: Component?, place: String?, now: Boolean): CompletableFuture<Void?> {
        val f = CompletableFuture<Void?>()
        val run = Runnable {
            try {
                val ctx = DataManager.getInstance().getDataContext(contextComponent)
                ActionUtil.invokeAction(action, ctx, place ?: ActionPlaces.UNKNOWN, inputEvent)
                f.complete(null)
            } catch (t: Throwable) { f.completeExceptionally(t) }
        }
        if (now || javax.swing.SwingUtilities.isEventDispatchThread()) run.run() else ApplicationManager.getApplication().invokeLater(run)
        return f
    }

    override fun addAnActionListener(listener: AnActionListener) {
        ApplicationManager.getApplication().messageBus.connect().subscribe(AnActionListener.TOPIC, listener)
    }

    /**
     * This does nothing, so a listener subscribed through addAnActionListener stays on the message
     * bus; the platform removes it.
     */
    override fun removeAnActionListener(listener: AnActionListener) {}

    // ---- plugin.xml ----

    fun loadPluginActions(d: IdeaPluginDescriptorImpl) {
        for ((block, bundle) in d.actionElements) {
            for (child in children(block)) processElement(child, null, d, bundle)
        }
    }

    private fun children(e: Element): List<Element> {
        val out = ArrayList<Element>()
        var n = e.firstChild
        while (n != null) { if (n is Element) out.add(n); n = n.nextSibling }
        return out
    }

    private fun bundleText(bundle: String?, key: String, cl: ClassLoader): String? {
        if (bundle == null) return null
        return try { DynamicBundle.messageOrNull(bundle, cl, key) } catch (_: Exception) { null }
    }

    private fun processElement(e: Element, parent: DefaultActionGroup?, d: IdeaPluginDescriptorImpl, bundle: String?) {
        try {
            when (e.tagName) {
                "action" -> processAction(e, parent, d, bundle)
                "group" -> processGroup(e, parent, d, bundle)
                "separator" -> parent?.add(Separator.create(e.getAttribute("text").ifEmpty { null }))
                "reference" -> {
                    val ref = e.getAttribute("ref").ifEmpty { e.getAttribute("id") }
                    val a = actions[ref]
                    if (a == null) LOG.warn("Referenced action not found: $ref")
                    else {
                        val inner = children(e).filter { it.tagName == "add-to-group" }
                        if (parent != null && inner.isEmpty()) parent.add(a)
                        inner.forEach { addToGroup(a, it) }
                    }
                }
                "add-to-group" -> if (parent != null) addToGroup(parent, e)
            }
        } catch (t: Throwable) {
            LOG.warn("Cannot register ${e.tagName} ${e.getAttribute("id")}: $t", t)
        }
    }

    private fun applyTexts(a: AnAction, e: Element, kind: String, id: String, d: IdeaPluginDescriptorImpl, bundle: String?) {
        val cl = d.pluginClassLoader
        val text = e.getAttribute("text").ifEmpty { null } ?: bundleText(bundle, "$kind.$id.text", cl)
        val desc = e.getAttribute("description").ifEmpty { null } ?: bundleText(bundle, "$kind.$id.description", cl)
        val p = a.templatePresentation
        if (text != null) p.text = text
        if (desc != null) p.description = desc
        val icon = e.getAttribute("icon")
        if (icon.isNotEmpty()) resolveIcon(icon, cl)?.let { p.icon = it }
    }

    /** `icon=` is a resource path (`/icons/x.svg`) or a static icon field (`com.example.MyIcons.Foo`, `AllIcons.Actions.Bar`). */
    private fun resolveIcon(spec: String, cl: ClassLoader): javax.swing.Icon? {
        if (spec.contains('/') || spec.endsWith(".svg") || spec.endsWith(".png")) return IconLoader.getIcon(if (spec.startsWith("/")) spec else "/$spec", cl)
        val parts = spec.split('.')
        for (i in parts.size - 1 downTo 1) {
            var className = parts.subList(0, i).joinToString(".")
            if (!className.contains('.') || className.startsWith("AllIcons")) className = "com.intellij.icons.$className"
            val cls = try { Class.forName(className, true, cl) } catch (_: Throwable) {
                try { Class.forName(parts.subList(0, i).joinToString("."), true, cl) } catch (_: Throwable) { null }
            } ?: continue
            var obj: Any? = null
            var c: Class<*> = cls
            try {
                for ((k, name) in parts.subList(i, parts.size).withIndex()) {
                    val last = k == parts.size - i - 1
                    if (last) {
                        val f = c.fields.firstOrNull { it.name == name }
                        obj = if (f != null) f.get(null) else c.methods.first { it.name == "get" + name.replaceFirstChar { ch -> ch.uppercase() } && it.parameterCount == 0 }
                            .invoke(if (java.lang.reflect.Modifier.isStatic(c.methods.first { it.name == "get" + name.replaceFirstChar { ch -> ch.uppercase() } }.modifiers)) null else c.getField("INSTANCE").get(null))
                    } else {
                        c = c.classes.first { it.simpleName == name }
                    }
                }
            } catch (_: Throwable) { continue }
            return obj as? javax.swing.Icon
        }
        return null
    }

    private fun processAction(e: Element, parent: DefaultActionGroup?, d: IdeaPluginDescriptorImpl, bundle: String?) {
        val className = e.getAttribute("class")
        val id = e.getAttribute("id").ifEmpty { className }
        val cls = Class.forName(className, true, d.pluginClassLoader)
        val action = com.intellij.serviceContainer.Instantiator.create(cls, null, null) as AnAction
        applyTexts(action, e, "action", id, d, bundle)
        registerAction(id, action)
        parent?.add(action)
        for (c in children(e)) when (c.tagName) {
            "add-to-group" -> addToGroup(action, c)
            "keyboard-shortcut" -> addShortcut(id, c)
        }
    }

    private fun processGroup(e: Element, parent: DefaultActionGroup?, d: IdeaPluginDescriptorImpl, bundle: String?) {
        val className = e.getAttribute("class")
        val id = e.getAttribute("id").ifEmpty { className.ifEmpty { "group" + System.identityHashCode(e) } }
        val group: ActionGroup = (actions[id] as? ActionGroup) ?: if (className.isNotEmpty()) {
            com.intellij.serviceContainer.Instantiator.create(Class.forName(className, true, d.pluginClassLoader), null, null) as ActionGroup
        } else DefaultActionGroup()
        applyTexts(group, e, "group", id, d, bundle)
        if (e.hasAttribute("popup")) group.isPopup = e.getAttribute("popup") == "true"
        registerAction(id, group)
        parent?.add(group)
        for (c in children(e)) when (c.tagName) {
            "add-to-group" -> addToGroup(group, c)
            "keyboard-shortcut" -> addShortcut(id, c)
            else -> if (group is DefaultActionGroup) processElement(c, group, d, bundle)
        }
    }

    private fun addToGroup(action: AnAction, e: Element) {
        val groupId = e.getAttribute("group-id")
        // A group-id that is not registered gets a new, empty, registered group; the platform
        // reports the missing group and does not add the action.
        val group = actions[groupId] as? DefaultActionGroup
            ?: DefaultActionGroup().also { registerAction(groupId, it); LOG.info("Created missing group $groupId") }
        val anchor = when (e.getAttribute("anchor")) {
            "first" -> Anchor.FIRST
            "before" -> Anchor.BEFORE
            "after" -> Anchor.AFTER
            else -> Anchor.LAST
        }
        group.add(action, Constraints(anchor, e.getAttribute("relative-to-action").ifEmpty { null }), this)
    }

    private fun addShortcut(id: String, e: Element) {
        val keymap = e.getAttribute("keymap")
        if (keymap.isNotEmpty() && keymap != "\$default") {
            // Only the default keymap is applied, plus, on macOS, keymaps whose name starts with
            // "Mac OS X"; every accepted shortcut goes into the active keymap, whereas the
            // platform adds each shortcut to the keymap it names.
            val mac = System.getProperty("os.name").lowercase().contains("mac")
            if (!(mac && keymap.startsWith("Mac OS X"))) return
        }
        val first = KeyboardShortcut.parse(e.getAttribute("first-keystroke")) ?: return
        val second = KeyboardShortcut.parse(e.getAttribute("second-keystroke").ifEmpty { null })
        val km = KeymapManager.getInstance().activeKeymap
        if (e.getAttribute("remove") == "true") km.removeShortcut(id, KeyboardShortcut(first, second))
        else {
            if (e.getAttribute("replace-all") == "true") km.removeAllActionShortcuts(id)
            km.addShortcut(id, KeyboardShortcut(first, second))
        }
    }

    companion object {
        private val LOG = Logger.getInstance(ActionManagerImpl::class.java)

        /** Groups the host registers (empty) so plugins can add to them. */
        val HOST_GROUPS: List<kotlin.Pair<String, String>> = listOf(
            "MainMenu" to "Main Menu", "FileMenu" to "File", "EditMenu" to "Edit", "ViewMenu" to "View", "CodeMenu" to "Code", "RunMenu" to "Run",
            "ToolsMenu" to "Tools", "VcsGroups" to "VCS", "WindowMenu" to "Window", "HelpMenu" to "Help",
            "EditorPopupMenu" to "Editor Popup", "BasicEditorPopupMenu" to "Basic Editor Popup", "ProjectViewPopupMenu" to "Project View Popup", "EditorTabPopupMenu" to "Editor Tab Popup",
            "Vcs.MessageActionGroup" to "Commit Message", "GenerateGroup" to "Generate", "CodeCompletionGroup" to "Code Completion",
            "EditorContextBarMenu" to "Editor Context", "MainToolBar" to "Main Toolbar", "NavBarToolBar" to "Navigation Toolbar",
            "ToolbarRunGroup" to "Run", "Vcs.Log.ContextMenu" to "Log", "ChangesViewPopupMenu" to "Changes", "EditorGutterPopupMenu" to "Gutter",
            "RefactoringMenu" to "Refactor", "AnalyzeMenu" to "Analyze", "NewGroup" to "New", "ConsoleEditorPopupMenu" to "Console",
            "Vcs.Commit.PrimaryCommitActions" to "Commit", "HelpMenu.Feedback" to "Feedback", "StatusBarWidgetsActions" to "Status Bar",
            "EditorBreadcrumbsMenu" to "Breadcrumbs", "Git.Menu" to "Git", "IntentionsActions" to "Intentions", "TerminalToolwindowActionGroup" to "Terminal",
        )

        /** Shortcuts registered on a component with registerCustomShortcutSet. */
        @JvmStatic
        fun registerComponentShortcuts(action: AnAction, component: JComponent) {
            // Only the first keystroke of each keyboard shortcut is bound, so a two-stroke
            // shortcut fires on its first key, and non-keyboard shortcuts are skipped; the
            // platform waits for the second keystroke.
            for ((i, s) in action.shortcutSet.shortcuts.withIndex()) {
                if (s !is KeyboardShortcut) continue
                val key = "host.action.${System.identityHashCode(action)}.$i"
                component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(s.firstKeyStroke, key)
                component.actionMap.put(key, object : AbstractAction() {
                    override fun actionPerformed(ev: ActionEvent) {
                        ActionUtil.invokeAction(action, DataManager.getInstance().getDataContext(component), ActionPlaces.KEYBOARD_SHORTCUT, null)
                    }
                })
            }
        }

        @JvmStatic
        fun unregisterComponentShortcuts(action: AnAction, component: JComponent) {
            val prefix = "host.action.${System.identityHashCode(action)}."
            val im = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            im.keys()?.filter { (im.get(it) as? String)?.startsWith(prefix) == true }?.forEach { im.remove(it) }
            component.actionMap.keys()?.filter { (it as? String)?.startsWith(prefix) == true }?.forEach { component.actionMap.remove(it) }
        }

        @Suppress("unused")
        private fun keepDisposer() = Disposer::class
    }
}
