// Stand-in for the IntelliJ Platform's JBSplitter: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.ui.Splitter

/** A [Splitter] that remembers its proportion under [splitterProportionKey] (when given). */
open class JBSplitter(vertical: Boolean, private val splitterProportionKey: String?, proportion: Float) : Splitter(vertical, proportion) {
    @JvmOverloads constructor(vertical: Boolean = false, proportion: Float = 0.5f) : this(vertical, null, proportion)

    init {
        splitterProportionKey?.let { key ->
            PropertiesComponent.getInstance().getValue(key)?.toFloatOrNull()?.let { this.proportion = it }
            addPropertyChangeListener(PROP_PROPORTION) { e ->
                (e.newValue as? Float)?.let { PropertiesComponent.getInstance().setValue(key, it.toString()) }
            }
        }
    }
}
