package com.github.cyvotia.ui.component

import java.awt.Component
import javax.swing.SwingUtilities
import kotlin.reflect.KClass

/** The nearest ancestor of [component] of class [type], or null. */
fun <T : Any> findAncestor(component: Component, type: KClass<T>): T? =
    SwingUtilities.getAncestorOfClass(type.java, component)?.let { type.java.cast(it) }
