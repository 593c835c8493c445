// Stand-in for the IntelliJ Platform's InlineCompletionProviderPresentation: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JLabel

/** How a provider presents itself (the host shows the tooltip component nowhere yet). */
interface InlineCompletionProviderPresentation {
    fun getTooltip(project: Project?): JComponent = JLabel()

    companion object {
        @JvmStatic
        fun dummy(provider: InlineCompletionProvider): InlineCompletionProviderPresentation = object : InlineCompletionProviderPresentation {
            override fun getTooltip(project: Project?): JComponent = JLabel(provider.id.id)
        }
    }
}
