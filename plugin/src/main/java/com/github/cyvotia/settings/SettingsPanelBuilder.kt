/*
 * Adds one row to the given Panel. That row's only cell holds the constructor's container, which
 * is aligned to fill the row horizontally whenever this builder is invoked.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Panel

/**
 * Builds the root panel layout that embeds [container].
 */
internal class SettingsPanelBuilder(
    private val container: DialogPanel
) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        panel.row {
            cell(container) {
                horizontalAlignFill()
            }
        }
    }
}
