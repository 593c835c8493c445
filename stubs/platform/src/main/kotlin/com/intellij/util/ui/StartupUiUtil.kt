// Stand-in for the IntelliJ Platform's StartupUiUtil: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager

object StartupUiUtil {
    @JvmStatic val isUnderDarcula: Boolean get() = false
    @JvmStatic fun isDarkTheme(): Boolean = false
    @JvmStatic val labelFont: Font get() = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
}
