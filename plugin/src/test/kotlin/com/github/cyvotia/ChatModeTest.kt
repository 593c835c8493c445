/*
 * Checks that the chat mode box lists the agent's modes, including a custom agent defined by a
 * markdown file written under the project's .github/agents folder. It also checks that selecting a
 * built-in mode other than the current one switches ChatModeService's current mode and publishes a
 * ChatModeChangeListener event on the project's message bus. The box is then packed into a frame
 * of its own to check its sizing: the closed box leaves the chosen name room before the arrow
 * button, and the open list is at least as wide as each rendered entry. The frame and the project
 * are each released in a finally block.
 */
package com.github.cyvotia

import com.github.cyvotia.agent.chatMode.ChatModeChangeEvent
import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.components.service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

/** Agent-mode chat: the chat mode picker lists the agent's modes (with the workspace's custom agent) and switches the mode. */
class ChatModeTest {
    @Test
    fun `picking a mode in the chat mode box switches the chat mode`() {
        val project = TestHost.openProject("chat-mode-project")
        Files.createDirectories(Path.of(project.basePath!!, ".github/agents"))
        // The file carries a description in its front matter; the box is expected to list it under
        // the name reviewer, taken from the file name.
        Files.writeString(Path.of(project.basePath!!, ".github/agents/reviewer.agent.md"), "---\ndescription: Reviews code\n---\nReview the code.\n")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val service = project.service<ChatModeService>()
            val events = mutableListOf<ChatModeChangeEvent>()
            // Every change event is collected, but only the last one is checked, so any events
            // published before the switch do not affect the assertion.
            project.messageBus.connect().subscribe(ChatModeChangeListener.TOPIC, object : ChatModeChangeListener {
                override fun onChatModeChanged(event: ChatModeChangeEvent) { events.add(event) }
            })
            val combo = TestHost.onEdt { service.createComboBox() }
            fun modeItems() = TestHost.onEdt { (0 until combo.itemCount).map { combo.getItemAt(it) }.filterIsInstance<ChatModeItem.Mode>() }
            TestHost.waitFor("the agent's modes in the box") { modeItems().map { it.mode.name }.containsAll(listOf("Ask", "Agent", "reviewer")) }

            // The target must be enabled, built in and different from the current mode, so
            // selecting it is a real switch rather than a reselect.
            val target = modeItems().first { !it.isDisabled && it.mode.id != service.currentMode.value.id && it.mode.isBuiltIn }
            // Picked by its row in the list shown now, as a click does: the list may be refilled (new items) since it was read.
            TestHost.onEdt { combo.selectedIndex = (0 until combo.itemCount).first { (combo.getItemAt(it) as? ChatModeItem.Mode)?.mode?.id == target.mode.id } }

            TestHost.waitFor("the mode switched") { service.currentMode.value.id == target.mode.id }
            assertEquals(target.mode.id, events.last().newMode.id)
            // The closed box has room for the chosen name left of its arrow; its open list for its widest entry.
            val frame = TestHost.onEdt { javax.swing.JFrame().apply { add(combo); pack(); isVisible = true } }
            try {
                TestHost.onEdt {
                    // The arrow button's x is the room left of it; for example, a mode name 40
                    // pixels wide needs arrowX to be 40 or more.
                    val arrowX = combo.components.first { it is javax.swing.JButton }.x
                    assertTrue(arrowX >= combo.getFontMetrics(combo.font).stringWidth(target.mode.name), "arrow at $arrowX")
                    combo.showPopup()
                }
                // Accessible child 0 of the combo is cast to the basic ComboPopup to reach its
                // JList, so this relies on the installed combo UI exposing its popup there.
                val list = TestHost.onEdt { (combo.ui.getAccessibleChild(combo, 0) as javax.swing.plaf.basic.ComboPopup).list }
                TestHost.waitFor("the open list as wide as its entries") {
                    TestHost.onEdt {
                        // Each entry is rendered unselected and unfocused, and its preferred width
                        // is compared with the width of the list's parent container.
                        list.isShowing && (0 until list.model.size).all {
                            list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(it), it, false, false).preferredSize.width <= list.parent.width
                        }
                    }
                }
            } finally {
                TestHost.onEdt { frame.dispose() }
            }
        } finally {
            if (signedIn) TestHost.signOut(project)
            IdeHost.closeProject(project)
        }
    }
}
