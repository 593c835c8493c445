// Stand-in for the IntelliJ Platform's AnAction: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.PossiblyDumbAware
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent

/** A user action: [update] decides enabled/visible, [actionPerformed] runs it. */
abstract class AnAction() : PossiblyDumbAware, ActionUpdateThreadAware {
    private var template: Presentation? = null

    val templatePresentation: Presentation
        get() = template ?: Presentation().also { template = it }

    var shortcutSet: ShortcutSet = CustomShortcutSet.EMPTY

    constructor(icon: Icon?) : this(null as String?, null, icon)
    constructor(text: String?) : this(text, null, null)
    constructor(dynamicText: Supplier<String?>) : this(dynamicText.get(), null, null)
    constructor(dynamicText: Supplier<String?>, icon: Icon?) : this(dynamicText.get(), null, icon)
    constructor(dynamicText: Supplier<String?>, dynamicDescription: Supplier<String?>, icon: Icon?) :
        this(dynamicText.get(), dynamicDescription.get(), icon)
    constructor(text: String?, description: String?, icon: Icon?) : this() {
        templatePresentation.text = text
        templatePresentation.description = description
        templatePresentation.icon = icon
    }

    val templateText: String? get() = templatePresentation.text

    abstract fun actionPerformed(e: AnActionEvent)

    open fun update(e: AnActionEvent) {}

    open fun beforeActionPerformedUpdate(e: AnActionEvent) = update(e)

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun isDumbAware(): Boolean = super.isDumbAware()

    /** Property form of [isDumbAware] for Kotlin callers. */
    @get:JvmName("isDumbAwareProperty")
    val isDumbAware: Boolean get() = isDumbAware()

    /** Property form of [getActionUpdateThread] for Kotlin callers. */
    @get:JvmName("getActionUpdateThreadProperty")
    val actionUpdateThread: ActionUpdateThread get() = getActionUpdateThread()

    @get:JvmName("isInInjectedContextProperty")
    val isInInjectedContext: Boolean get() = isInInjectedContext()

    open fun isInInjectedContext(): Boolean = false

    open fun isTransparentUpdate(): Boolean = false

    open fun displayTextInToolbar(): Boolean = false

    open fun useSmallerFontForTextInToolbar(): Boolean = false

    fun copyFrom(source: AnAction) {
        templatePresentation.copyFrom(source.templatePresentation)
        shortcutSet = source.shortcutSet
    }

    fun copyShortcutFrom(source: AnAction) {
        shortcutSet = source.shortcutSet
    }

    /** Makes the shortcuts work while [component] (or a child) has focus. */
    fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?) {
        this.shortcutSet = shortcutSet
        if (component != null) com.intellij.openapi.actionSystem.impl.ActionManagerImpl.registerComponentShortcuts(this, component)
    }

    fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: JComponent?, parentDisposable: com.intellij.openapi.Disposable?) {
        registerCustomShortcutSet(shortcutSet, component)
        if (component != null && parentDisposable != null) {
            com.intellij.openapi.util.Disposer.register(parentDisposable) { unregisterCustomShortcutSet(component) }
        }
    }

    fun registerCustomShortcutSet(keyCode: Int, modifiers: Int, component: JComponent?) =
        registerCustomShortcutSet(CustomShortcutSet(javax.swing.KeyStroke.getKeyStroke(keyCode, modifiers)), component)

    fun unregisterCustomShortcutSet(component: JComponent?) {
        if (component != null) com.intellij.openapi.actionSystem.impl.ActionManagerImpl.unregisterComponentShortcuts(this, component)
    }

    /**
     * Ignores its argument in this stub, while the platform records whether the icon is the
     * default one.
     */
    fun setDefaultIcon(isDefault: Boolean) {}

    /**
     * Stores nothing in this stub, so the template text is shown in every place, while the
     * platform uses the given text in the given place.
     */
    fun addTextOverride(place: String, text: String?) {}

    override fun toString(): String = templatePresentation.text ?: javaClass.name

    companion object {
        @JvmField
        val EMPTY_ARRAY: Array<AnAction> = emptyArray()
    }
}
