// Stand-in for the IntelliJ Platform's Presentation: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import java.util.function.Supplier
import javax.swing.Icon

/** Text, description, icon and enabled/visible state of an action in one place. */
class Presentation() : Cloneable {
    constructor(text: String?) : this() { this.text = text }

    private val changes = PropertyChangeSupport(this)
    private val clientProperties = java.util.concurrent.ConcurrentHashMap<Any, Any>()

    private fun <T> fire(name: String, old: T, new: T) { if (old != new) changes.firePropertyChange(name, old, new) }

    @set:JvmName("setTextValue")
    var text: String? = null
        set(value) { val o = field; field = value; fire(PROP_TEXT, o, value) }

    fun setText(text: String?) { this.text = text }
    fun setText(supplier: Supplier<String?>) { text = supplier.get() }
    /**
     * The mnemonic flag is ignored and the text is stored as given; the platform instead parses a
     * mnemonic marker out of the text when the flag is true.
     */
    fun setText(text: String?, mayContainMnemonic: Boolean) { this.text = text }
    fun getTextWithMnemonic(): String? = text

    @set:JvmName("setDescriptionValue")
    var description: String? = null
        set(value) { val o = field; field = value; fire(PROP_DESCRIPTION, o, value) }

    fun setDescription(description: String?) { this.description = description }
    fun setDescription(supplier: Supplier<String?>) { description = supplier.get() }

    @set:JvmName("setIconValue")
    var icon: Icon? = null
        set(value) { val o = field; field = value; fire(PROP_ICON, o, value) }
    fun setIcon(icon: Icon?) { this.icon = icon }
    var disabledIcon: Icon? = null
    var selectedIcon: Icon? = null
    var hoveredIcon: Icon? = null

    @set:JvmName("setEnabledValue")
    var isEnabled: Boolean = true
        set(value) { val o = field; field = value; fire(PROP_ENABLED, o, value) }
    fun setEnabled(enabled: Boolean) { isEnabled = enabled }
    @set:JvmName("setVisibleValue")
    var isVisible: Boolean = true
        set(value) { val o = field; field = value; fire(PROP_VISIBLE, o, value) }
    fun setVisible(visible: Boolean) { isVisible = visible }
    @set:JvmName("setEnabledAndVisibleValue")
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) { isEnabled = value; isVisible = value }
    fun setEnabledAndVisible(value: Boolean) { isEnabledAndVisible = value }

    var isPopupGroup: Boolean = false
    var isPerformGroup: Boolean = false
    var isHideGroupIfEmpty: Boolean = false
    var isDisableGroupIfEmpty: Boolean = true
    var isMultiChoice: Boolean = false
    var keepPopupOnPerform: Any? = null

    fun <T> putClientProperty(key: Key<T>, value: T?) {
        val old = clientProperties[key]
        if (value == null) clientProperties.remove(key) else clientProperties[key] = value
        fire(key.toString(), old, value)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?

    fun putClientProperty(key: String, value: Any?) {
        val old = clientProperties[key]
        if (value == null) clientProperties.remove(key) else clientProperties[key] = value
        fire(key, old, value)
    }

    fun getClientProperty(key: String): Any? = clientProperties[key]

    fun addPropertyChangeListener(l: PropertyChangeListener) = changes.addPropertyChangeListener(l)
    fun removePropertyChangeListener(l: PropertyChangeListener) = changes.removePropertyChangeListener(l)

    fun copyFrom(other: Presentation) {
        text = other.text; description = other.description; icon = other.icon; disabledIcon = other.disabledIcon
        selectedIcon = other.selectedIcon; isEnabled = other.isEnabled; isVisible = other.isVisible
        isPopupGroup = other.isPopupGroup; isPerformGroup = other.isPerformGroup
        clientProperties.putAll(other.clientProperties)
    }

    public override fun clone(): Presentation = Presentation().also { it.copyFrom(this) }

    override fun toString(): String = "Presentation($text)"

    companion object {
        const val PROP_TEXT = "text"
        const val PROP_DESCRIPTION = "description"
        const val PROP_ICON = "icon"
        const val PROP_ENABLED = "enabled"
        const val PROP_VISIBLE = "visible"

        @JvmStatic
        fun newTemplatePresentation(): Presentation = Presentation()
    }
}
