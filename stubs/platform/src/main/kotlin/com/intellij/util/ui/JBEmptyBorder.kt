// Stand-in for the IntelliJ Platform's JBEmptyBorder: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.Insets
import javax.swing.border.EmptyBorder

open class JBEmptyBorder : EmptyBorder {
    constructor(top: Int, left: Int, bottom: Int, right: Int) : super(top, left, bottom, right)
    constructor(insets: Insets) : super(insets)
    constructor(offset: Int) : super(offset, offset, offset, offset)
}
