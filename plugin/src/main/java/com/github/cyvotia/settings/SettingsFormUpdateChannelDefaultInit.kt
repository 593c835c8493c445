package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

// Default for the update channel panel: leaves the cell unchanged.
internal val SettingsFormUpdateChannelDefaultInit: Cell<out JComponent>.() -> Unit = {}
