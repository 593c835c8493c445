package com.github.cyvotia.context.group

import javax.swing.Icon

/**
 * An entry of the context popup that does something when picked instead of naming one item.
 */
interface Action {
    val displayName: String
    val icon: Icon

    fun handleSelection()
}
