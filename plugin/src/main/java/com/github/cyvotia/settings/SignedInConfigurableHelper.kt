/*
 * Guards settings panels behind GitHub sign-in. When the user is already signed in, the content is
 * returned unchanged; otherwise an HTML prompt is stacked above the content, which is disabled.
 * Clicking the prompt's link starts interactive login for the project picked by ProjectUtils. A
 * one-shot application message bus subscription waits for a Ready status, disconnects itself, and
 * then, on the Swing event thread, hides the prompt, re-enables the content and lays the wrapper
 * out again.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBusConnection
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.event.HierarchyEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent

/**
 * Helper for wrapping settings UI components to require authentication.
 * Displays a sign-in prompt when the user is not authenticated, and subscribes
 * to CopilotStatus changes to refresh the UI when sign-in completes.
 */
object SignedInConfigurableHelper {

    /**
     * Returns whether the user is signed in to GitHub.
     */
    fun isSignedIn(): Boolean {
        return GitHubService.getInstance().isSignedIn()
    }

    /**
     * Recursively sets the enabled state for a UI component and all of its children.
     */
    fun setEnabledRecursive(component: Component, enabled: Boolean) {
        // The parent is set before its children are visited, so a Container and every nested child
        // end up in the same state; leaves that are not Containers end the recursion.
        component.isEnabled = enabled
        if (component is Container) {
            for (child in component.components) {
                setEnabledRecursive(child, enabled)
            }
        }
    }

    /**
     * Wraps a content component with a sign-in guard.
     * If already signed in, returns the content directly.
     * If not signed in, wraps it in a panel with a sign-in prompt on top
     * and disables the content until sign-in completes.
     */
    fun wrapWithSignInCheck(content: JComponent): JComponent {
        // Sign-in is checked only at wrap time; content returned here gets no status subscription
        // and is never disabled.
        if (isSignedIn()) {
            return content
        }

        val wrapperPanel = JPanel(BorderLayout())

        val messagePanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }
        val messagePane = JEditorPane(
            "text/html",
            "<html>\n" +
                    "Please <a href=\"sign-in\">sign in</a> to GitHub Copilot to access these settings.\n" +
                    "</html>",
        ).apply {
            isEditable = false
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            // Makes the HTML pane honour the font set on the next line, so the prompt matches
            // ordinary labels instead of the editor pane's default stylesheet font.
            putClientProperty("JEditorPane.honorDisplayProperties", true)
            font = UIManager.getFont("Label.font")

            // Only ACTIVATED events, meaning clicks, start login; hover enter and exit events on
            // the link are ignored.
            addHyperlinkListener { event ->
                if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                    val project = ProjectUtils.getBestProject()
                    GitHubService.getInstance().loginInteractive(project)
                }
            }
        }
        messagePanel.add(messagePane)
        messagePanel.add(Box.createVerticalStrut(10))
        // The content stays disabled until the Ready listener re-enables it; nothing else in this
        // helper turns it back on.
        setEnabledRecursive(content, false)

        wrapperPanel.add(messagePanel, BorderLayout.NORTH)
        wrapperPanel.add(content, BorderLayout.CENTER)

        subscribeToSignInAndRefresh(wrapperPanel, messagePanel, content)

        return wrapperPanel
    }

    private fun subscribeToSignInAndRefresh(
        wrapperPanel: JPanel,
        messagePanel: JPanel,
        content: JComponent,
    ) {
        val messageBus = ApplicationManager.getApplication().messageBus
        // connect() has no parent disposable here, so the connection is made while the wrapper is
        // displayable and lives until the listener disconnects it after Ready arrives or the
        // wrapper stops being displayable.
        var activeConnection: MessageBusConnection? = null

        fun showContent() {
            messagePanel.isVisible = false
            setEnabledRecursive(content, true)
            // Hiding the NORTH prompt changes the BorderLayout, so revalidate and
            // repaint are needed for the content to take the freed space.
            wrapperPanel.revalidate()
            wrapperPanel.repaint()
        }

        fun connectToStatus(): MessageBusConnection {
        val connection: MessageBusConnection = messageBus.connect()

        connection.subscribe(
            CopilotStatusListener.TOPIC,
            CopilotStatusListener { status, _ ->
                if (status == CopilotStatus.Ready) {
                    // Disconnecting on the first Ready makes the refresh run once; later status
                    // changes no longer reach this panel.
                    connection.disconnect()

                    // Status callbacks are not assumed to run on the Swing thread, so all
                    // component changes are posted to the event queue.
                    SwingUtilities.invokeLater { showContent() }
                }
            },
        )
        return connection
        }

        wrapperPanel.addHierarchyListener { event ->
            if (event.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() != 0L) {
                if (wrapperPanel.isDisplayable) {
                    if (activeConnection == null && messagePanel.isVisible) {
                        // A Ready sent while the wrapper was not displayed reached no listener.
                        if (isSignedIn()) SwingUtilities.invokeLater { showContent() }
                        else activeConnection = connectToStatus()
                    }
                } else {
                    activeConnection?.disconnect()
                    activeConnection = null
                }
            }
        }
    }
}
