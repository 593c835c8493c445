// Stand-in for the IntelliJ Platform's JBRadioButton: a plain host implementation, not the real platform.
package com.intellij.ui.components

import javax.swing.JRadioButton

open class JBRadioButton @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JRadioButton(text, selected)
