/*
 * Cell configurator that does nothing, so the cell keeps its settings unchanged.
 */
package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal val LanguagesSettingsEmpty: (cell: Cell<out JComponent>) -> Unit = {}
