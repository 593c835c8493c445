// Stand-in for the IntelliJ Platform's StyleSheetUtil: a plain host implementation, not the real platform.
package com.intellij.util.ui

import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet

object StyleSheetUtil {
    @JvmStatic fun getDefaultStyleSheet(): StyleSheet = StyleSheet().apply { addStyleSheet(HTMLEditorKit().styleSheet) }
    @JvmStatic fun loadStyleSheet(css: String): StyleSheet = StyleSheet().apply { addRule(css) }
}
