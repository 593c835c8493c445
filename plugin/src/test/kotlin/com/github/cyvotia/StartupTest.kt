package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.ide.BrowserUtil
import com.intellij.idea.IdeHost
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

/** The stand-in host loads plugin.xml, and the plugin's actions run from the menu groups it registers them in. */
@org.junit.jupiter.api.Order(3)
class StartupTest {
    companion object {
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun boot() {
            project = TestHost.openProject("startup-project")
        }

        @JvmStatic
        @AfterAll
        fun close() = IdeHost.closeProject(project)
    }

    @Test
    fun `documentation action runs from the Tools menu and opens the docs page`() {
        val actions = ActionManager.getInstance()
        // the plugin's group in the Tools menu: the signed-out or the signed-in one, whichever the state shows
        val action = IdeHost.actionsOfGroup(TestHost.toolsGroupId()!!).first { actions.getId(it) == "copilot.documentation" }

        IdeHost.performAction(action, IdeHost.dataContext(project))

        assertEquals("https://docs.github.com/en/copilot", BrowserUtil.opened.last())
    }

    @Test
    fun `Log Diagnostics and Log CA Certificates from the Tools menu write the agent's answers to the IDE log and open it`() {
        TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
        TestHost.clickToolsMenu(project, "copilot.logDiagnostics").get(30, TimeUnit.SECONDS)
        TestHost.clickToolsMenu(project, "copilot.logCertificates").get(30, TimeUnit.SECONDS)
        val log = TestHost.logText()
        assertTrue(log.contains("State folder: ${TestHost.home.resolve("agent")}"), "the diagnostics report")
        assertTrue(Regex("Using [1-9][0-9]* CA Certificates:").containsMatchIn(log), "the certificates")
        TestHost.waitFor("the IDE log in the editor") {
            TestHost.onEdt { FileEditorManager.getInstance(project).selectedFiles.any { it.name == "idea.log" } }
        }
    }
}
