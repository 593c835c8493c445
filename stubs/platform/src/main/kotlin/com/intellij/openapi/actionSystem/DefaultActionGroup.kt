// Stand-in for the IntelliJ Platform's DefaultActionGroup: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier
import javax.swing.Icon

/** A group holding a list of child actions (from plugin.xml `<group>` or added in code). */
open class DefaultActionGroup() : ActionGroup() {
    private val children = CopyOnWriteArrayList<AnAction>()

    constructor(vararg actions: AnAction) : this() { actions.forEach { add(it) } }
    constructor(actions: List<AnAction>) : this() { actions.forEach { add(it) } }
    constructor(shortName: String?, popup: Boolean) : this() {
        templatePresentation.text = shortName
        isPopup = popup
    }
    constructor(shortName: String?, actions: List<AnAction>) : this(actions) { templatePresentation.text = shortName }
    constructor(text: String?, description: String?, icon: Icon?) : this() {
        templatePresentation.text = text
        templatePresentation.description = description
        templatePresentation.icon = icon
    }
    constructor(dynamicText: Supplier<String?>, popup: Boolean) : this(dynamicText.get(), popup)

    override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()

    val childActionsOrStubs: Array<AnAction> get() = children.toTypedArray()

    val childrenCount: Int get() = children.size

    fun add(action: AnAction) = add(action, Constraints.LAST)

    fun add(action: AnAction, constraint: Constraints) = add(action, constraint, ActionManager.getInstanceOrNull())

    fun add(action: AnAction, constraint: Constraints, actionManager: ActionManager?) {
        // Adding an action that is already in the group is silently skipped in this stub, while
        // the platform also reports an error.
        if (action !is Separator && children.contains(action)) return
        when (constraint.myAnchor) {
            Anchor.FIRST -> children.add(0, action)
            Anchor.LAST -> children.add(action)
            Anchor.BEFORE, Anchor.AFTER -> {
                val idx = children.indexOfFirst { actionManager?.getId(it) == constraint.myRelativeToActionId }
                if (idx < 0) children.add(action)
                else children.add(if (constraint.myAnchor == Anchor.BEFORE) idx else idx + 1, action)
            }
        }
    }

    fun addAction(action: AnAction): ActionInGroup = addAction(action, Constraints.LAST)

    fun addAction(action: AnAction, constraint: Constraints): ActionInGroup {
        add(action, constraint)
        return ActionInGroup(this, action)
    }

    fun addAll(vararg actions: AnAction) = actions.forEach { add(it) }

    fun addAll(actions: Collection<AnAction>) = actions.forEach { add(it) }

    fun addAll(group: ActionGroup) = group.getChildren(null).forEach { add(it) }

    fun addSeparator() = add(Separator.create())

    fun addSeparator(separatorText: String?) = add(Separator.create(separatorText))

    fun remove(action: AnAction) { children.remove(action) }

    fun removeAll() = children.clear()

    fun replaceAction(oldAction: AnAction, newAction: AnAction): Boolean {
        val i = children.indexOf(oldAction)
        if (i < 0) return false
        children[i] = newAction
        return true
    }

    fun containsAction(action: AnAction): Boolean = children.contains(action)

    override fun update(e: AnActionEvent) {}

    class ActionInGroup(private val group: DefaultActionGroup, private val action: AnAction) {
        /**
         * Ignores its argument in this stub, so nothing is marked secondary, while the platform
         * moves a secondary action into the group's overflow.
         */
        fun setAsSecondary(secondary: Boolean): ActionInGroup = this
        fun getGroup(): DefaultActionGroup = group
        fun getAction(): AnAction = action
    }

    companion object {
        @JvmStatic
        fun createPopupGroup(shortName: Supplier<String?>): DefaultActionGroup = DefaultActionGroup(shortName.get(), true)

        @JvmStatic
        fun createFlatGroup(shortName: Supplier<String?>): DefaultActionGroup = DefaultActionGroup(shortName.get(), false)
    }
}
