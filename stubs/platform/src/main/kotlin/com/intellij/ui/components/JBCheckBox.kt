// Stand-in for the IntelliJ Platform's JBCheckBox: a plain host implementation, not the real platform.
package com.intellij.ui.components

import javax.swing.JCheckBox

open class JBCheckBox @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)
