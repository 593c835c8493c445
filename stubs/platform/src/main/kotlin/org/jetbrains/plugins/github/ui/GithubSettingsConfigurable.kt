// Stand-in for the bundled GitHub plugin's GithubSettingsConfigurable: a plain host implementation, not the real platform.
package org.jetbrains.plugins.github.ui

import com.intellij.openapi.options.Configurable
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** Settings | Version Control | GitHub: the GitHub accounts the IDE knows. The host keeps none. */
class GithubSettingsConfigurable : Configurable {
    override fun getDisplayName(): String = "GitHub"

    override fun createComponent(): JComponent = JPanel().apply { add(JLabel("No GitHub accounts are configured in this IDE.")) }

    override fun isModified(): Boolean = false

    override fun apply() {}
}
