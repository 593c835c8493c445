// Stand-in for the IntelliJ Platform's BaseListPopupStep: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup.util

import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.openapi.ui.popup.PopupStep
import javax.swing.Icon

/** A list step over fixed values; subclasses say how each value looks and what choosing it does. */
open class BaseListPopupStep<T> @JvmOverloads constructor(
    private val stepTitle: String? = null,
    values: List<T> = emptyList(),
    private val icons: List<Icon>? = null,
) : ListPopupStep<T> {
    private val items: MutableList<T> = values.toMutableList()
    private var defaultIndex = -1

    constructor(title: String?, values: Array<T>) : this(title, values.toList())
    constructor(title: String?, values: Array<T>, icons: Array<Icon>?) : this(title, values.toList(), icons?.toList())

    protected fun init(title: String?, values: List<T>, icons: List<Icon>?) {
        // Only the values are replaced; the title and icons passed here are ignored, while the
        // real init sets all three.
        items.clear(); items.addAll(values)
    }

    override val title: String? get() = stepTitle
    override val values: List<T> get() = items
    override fun onChosen(selectedValue: T, finalChoice: Boolean): PopupStep<*>? = PopupStep.FINAL_CHOICE
    override fun hasSubstep(selectedValue: T): Boolean = false
    override fun canceled() {}
    override fun isSelectable(value: T): Boolean = true
    override fun getIconFor(value: T): Icon? = icons?.getOrNull(items.indexOf(value))
    override fun getTextFor(value: T): String = value.toString()
    override fun getSeparatorAbove(value: T): ListSeparator? = null
    override val defaultOptionIndex: Int get() = defaultIndex
    fun setDefaultOptionIndex(index: Int) { defaultIndex = index }
}
