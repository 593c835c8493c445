package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.ProjectUtils
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent

/**
 * Helper utilities for Copilot settings UI.
 */
object CopilotSettingsHelper {
    /**
     * Read through the service on every access, so it always reflects the current sign-in state.
     */
    val isSignedIn: Boolean get() = GitHubService.getInstance().isSignedIn

    /**
     * False when only the default project exists or every open project is already disposed.
     */
    val isProjectOpen: Boolean get() = ProjectManager.getInstance().openProjects.any { !it.isDisposed && !it.isDefault }

    /**
     * Disables the component itself and every descendant; nothing here re-enables them.
     */
    private fun disableRecursive(component: Component) {
        component.isEnabled = false
        if (component is Container) {
            component.components.forEach { disableRecursive(it) }
        }
    }

    /**
     * Recursively resets all [DialogPanel] instances in the component tree.
     */
    fun resetDialogPanels(component: Component?) {
        // A DialogPanel is reset and its children are still visited, so nested panels are reset as
        // well.
        if (component == null) return
        if (component is DialogPanel) {
            component.reset()
        }
        if (component is java.awt.Container) {
            for (child in component.components) {
                resetDialogPanels(child)
            }
        }
    }

    /**
     * Recursively applies all [DialogPanel] instances in the component tree, so their bound values take the
     * state of their components.
     */
    fun applyDialogPanels(component: Component?) {
        if (component is DialogPanel) component.apply()
        (component as? java.awt.Container)?.components?.forEach { applyDialogPanels(it) }
    }

    /**
     * If the user is not signed in, returns a panel that wraps [content]
     * with a sign-in prompt banner and all child components disabled via recursive disabling.
     * Clicking the sign-in link starts the sign-in flow.
     */
    fun wrapWithSignInCheck(content: JComponent): JComponent {
        // Checked once when wrapping, so signing in later does not re-enable an already wrapped
        // panel.
        if (isSignedIn) return content

        val wrapper = JPanel(BorderLayout())

        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }

        val htmlMsg =
            """
            <html>
            Please <a href="sign-in">sign in</a> to GitHub Copilot to access these settings.
            </html>
            """.trimIndent()

        val pane = JEditorPane("text/html", htmlMsg).apply {
            isEditable = false

            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT

            // Render with the component's own font and colors.
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
            font = UIManager.getFont("Label.font")

            // Sign-in link: start the login flow, closing the settings dialog first if the user confirms.
            addHyperlinkListener { event: HyperlinkEvent ->
                if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return@addHyperlinkListener

                // The event source is the pane itself, so its window is used to look for an
                // enclosing settings dialog.
                val dialog = findSettingsDialogFromComponent(event.source as? Component)
                if (dialog == null) {
                    // No SettingsDialog found: trigger the sign-in flow directly, skipping the confirm dialog.
                    val project = ProjectUtils.getBestProject()
                    GitHubService.getInstance().selectLoginMethod(project, "Settings")
                    return@addHyperlinkListener
                }

                val answer =
                    Messages.showOkCancelDialog(
                        CopilotBundle.get("applicationConfigurable.signIn.confirm.message"),
                        CopilotBundle.get("applicationConfigurable.signIn.confirm.title"),
                        CopilotBundle.get("applicationConfigurable.signIn.confirm.ok"),
                        CopilotBundle.get("applicationConfigurable.signIn.confirm.cancel"),
                        Messages.getQuestionIcon(),
                    )

                // On Cancel the settings dialog stays open and no sign-in starts.
                if (answer == Messages.OK) {
                    // The settings dialog is closed as if cancelled before the login flow starts,
                    // so the two do not overlap.
                    dialog.close(DialogWrapper.CANCEL_EXIT_CODE)
                    val project = ProjectUtils.getBestProject()
                    GitHubService.getInstance().selectLoginMethod(project, "Settings")
                }
            }
        }

        panel.add(pane)
        panel.add(Box.createVerticalStrut(10))

        // Content stays visible below the banner but cannot be used until sign-in.
        disableRecursive(content)

        wrapper.add(panel, BorderLayout.NORTH)
        wrapper.add(content, BorderLayout.CENTER)

        return wrapper
    }

    /**
     * Finds the ancestor [SettingsDialog] for a UI component by resolving its window ancestor
     * and passing it to [DialogWrapper.findInstance].
     * @return A reference to the [SettingsDialog] or `null` if not found.
     */
    private fun findSettingsDialogFromComponent(component: Component?): SettingsDialog? {
        if (component == null) return null
        val window = SwingUtilities.getWindowAncestor(component)
        // Any other kind of dialog is turned into null by the safe cast, which falls back to
        // direct sign-in.
        return DialogWrapper.findInstance(window) as? SettingsDialog
    }
}
