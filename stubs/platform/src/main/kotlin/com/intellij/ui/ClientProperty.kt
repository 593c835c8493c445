// Stand-in for the IntelliJ Platform's ClientProperty: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.Component
import javax.swing.JComponent

object ClientProperty {
    @JvmStatic fun put(component: JComponent, key: Any, value: Any?) { component.putClientProperty(key, value) }
    @JvmStatic fun <T> put(component: JComponent, key: Key<T>, value: T?) { component.putClientProperty(key, value) }
    @JvmStatic fun get(component: Component?, key: Any): Any? = (component as? JComponent)?.getClientProperty(key)
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> get(component: Component?, key: Key<T>): T? = (component as? JComponent)?.getClientProperty(key) as T?
    @JvmStatic fun isTrue(component: Component?, key: Any): Boolean = get(component, key) == true
    @JvmStatic fun remove(component: JComponent, key: Any) { component.putClientProperty(key, null) }
}
