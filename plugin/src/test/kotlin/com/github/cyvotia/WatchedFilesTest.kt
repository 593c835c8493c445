package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import org.junit.jupiter.api.Test
import java.awt.event.WindowEvent
import java.nio.file.Files
import java.nio.file.Path

/** Watched files: the agent asks for the project's files, and a file created outside the program reaches it when the user returns to the window. */
class WatchedFilesTest {
    @Test
    fun `a file created from outside reaches the agent as a created event when the window is activated`() {
        val project = TestHost.openProject("watched-project", showWindow = true)
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        TestHost.waitFor("the agent to watch the project's files") { TestHost.logText().contains(Regex("watching \\d+ files in \\S*watched-project")) }
        try {
            // The user leaves the window for a shell, creates a file there and comes back.
            TestHost.onEdt { IdeHost.frame(project)!!.let { it.dispatchEvent(WindowEvent(it, WindowEvent.WINDOW_DEACTIVATED)) } }
            Files.writeString(Path.of(project.basePath!!, "Created.kt"), "class Created\n")
            TestHost.onEdt { IdeHost.frame(project)!!.let { it.dispatchEvent(WindowEvent(it, WindowEvent.WINDOW_ACTIVATED)) } }
            TestHost.waitFor("the agent's note of the new file") { TestHost.logText().contains("watched file created: Created.kt") }
        } finally {
            IdeHost.closeProject(project)
        }
    }
}
