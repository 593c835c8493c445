package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.IdeHost
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Test

/** Watched files: the agent asks for the project's files, and a file created in the project reaches it as a change. */
class WatchedFilesTest {
    @Test
    fun `a file created in the project reaches the agent as a created event`() {
        val project = TestHost.openProject("watched-project")
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        TestHost.waitFor("the agent to watch the project's files") { TestHost.logText().contains(Regex("watching \\d+ files in \\S*watched-project")) }
        try {
            TestHost.onEdt {
                val dir = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(java.nio.file.Path.of(project.basePath!!))!!
                WriteAction.run { dir.createChildData(null, "Created.kt") }
            }
            TestHost.waitFor("the agent's note of the new file") { TestHost.logText().contains("watched file created: Created.kt") }
        } finally {
            IdeHost.closeProject(project)
        }
    }
}
