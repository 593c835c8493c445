package com.github.cyvotia.ui.component

import java.awt.Component
import java.awt.Container
import kotlin.reflect.KClass

/** [root] itself or the first component below it (depth first) of class [type], or null. */
fun <T : Any> findComponent(type: KClass<T>, root: Component): T? {
    if (type.isInstance(root)) return type.java.cast(root)
    return (root as? Container)?.components?.firstNotNullOfOrNull { findComponent(type, it) }
}
