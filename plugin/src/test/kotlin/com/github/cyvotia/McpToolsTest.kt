/*
 * Tests MCP tools end to end with a stdio server that is this file's own top-level main(), run by
 * the agent as a separate JVM on the test classpath. Each test writes mcp.json through a detached
 * McpConfigurable with user.home redirected, waits until MCPToolsService reports the server, and
 * then works one UI: the tools dialog, the chat's Configure tools popup, the slash prompt popup,
 * the Tool Auto-approve dialog, or a tool's question form. agentTools asks the agent directly for
 * its tool statuses, so each change is checked on the agent's side as well as the plugin's. The
 * server answers one JSON-RPC line per request, and askName adds its one request to the client.
 */
package com.github.cyvotia

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.updateToolsStatus
import com.github.cyvotia.mcp.agent.rpc.command.MCPUpdateToolsStatusCommand
import com.github.cyvotia.mcp.tools.dialog.MCPToolsPopupController
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.service.McpToolsStoreService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.github.cyvotia.template.PromptTemplateList
import com.github.cyvotia.template.PromptTemplateListItemComponent
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.idea.IdeHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.Project
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextArea
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JPasswordField
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/**
 * MCP tools: a stdio server named in mcp.json (the MCP settings page) is run by the agent, and its tools reach the
 * plugin's tools list; turning a tool off in the tools dialog sends its status to the agent and keeps it for a restarted agent.
 */
@org.junit.jupiter.api.Order(8)
class McpToolsTest {
    @Test
    fun `the server of mcp_json lists its tools, and a tool turned off in the tools dialog goes to the agent and is kept`() {
        val project = TestHost.openProject("mcp-tools-project", showWindow = true)
        val oldHome = System.getProperty("user.home")
        System.setProperty("user.home", Files.createDirectories(TestHost.home.resolve("mcp-tools-home")).toString())
        var dialog: JDialog? = null
        try {
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            val java = File(System.getProperty("java.home"), "bin/java").path
            // McpToolsTestKt is the class Kotlin generates for this file's top-level functions, so
            // the server is the main() below.
            val args = listOf("-cp", System.getProperty("java.class.path"), "com.github.cyvotia.McpToolsTestKt")
            val page = McpConfigurable()
            TestHost.onEdt {
                TestHost.components(page.createComponent()).filterIsInstance<JBTextArea>().first().text =
                    """{"servers": {"notes": {"type": "stdio", "command": ${Gson().toJson(java)}, "args": ${Gson().toJson(args)}}}}"""
                page.apply()
            }
            val tools = MCPToolsService.getInstance()
            TestHost.waitFor("the notes server's tools") {
                // The order read_note then write_note matches the server's tools/list reply.
                tools.mcpTools.value.any { s -> s.name == "notes" && s.status == "running" && s.tools.map { it.name } == listOf("read_note", "write_note") }
            }

            ApplicationManager.getApplication().invokeLater { MCPToolsPopupController(project).show() }
            dialog = TestHost.waitForDialog("MCP Tools Configuration")
            TestHost.onEdt {
                // The label's parent is the row holding that tool's single checkbox; clicking it
                // turns write_note off, and Apply sends the change.
                val row = TestHost.components(dialog!!).filterIsInstance<JBLabel>().first { it.text == "write_note" }.parent
                TestHost.components(row).filterIsInstance<JBCheckBox>().single().doClick()
                TestHost.components(dialog!!).filterIsInstance<AbstractButton>().first { it.text == "Apply" }.doClick()
            }

            // Polled until the agent's own record shows write_note disabled and read_note
            // untouched.
            TestHost.waitFor("write_note off in the agent") { agentTools() == mapOf("read_note" to true, "write_note" to false) }
            TestHost.waitFor("write_note off in the plugin's tool list") { tools.mcpTools.value.first { it.name == "notes" }.tools.map { it.isEnabled } == listOf(true, false) }
            // saveSettings flushes persistent state to disk so the store's XML file exists to be
            // read.
            ApplicationManager.getApplication().saveSettings()
            // The store's file is found by its name anywhere under the config path.
            val stored = Files.walk(Paths.get(PathManager.getConfigPath())).use { paths -> paths.filter { it.fileName.toString() == "McpToolsStoreService.xml" }.findFirst().get() }
            assertTrue(Files.readString(stored).contains("write_note"))
            // Only the changed tool is stored: write_note as false, while read_note, left enabled,
            // has no entry.
            assertEquals(listOf("write_note" to false), McpToolsStoreService.instance.getServers().first { it.name == "notes" }.tools.map { it.name to it.isEnabled })

            // a restarted agent gets the kept statuses with its first tools list
            val agent = ProcessHandle.current().children().filter { it.info().commandLine().orElse("").contains("agentstub.MainKt") }.findFirst().get()
            // Killed outright; the process service is expected to start a new agent, which must
            // get the kept statuses.
            agent.destroyForcibly()
            // isAlive.not() ensures the old process is gone. runCatching covers agentTools
            // throwing while the new agent starts or before it lists notes.
            TestHost.waitFor("the restarted agent's notes server with write_note off") {
                CopilotAgentProcessService.getInstance().isRunning && agent.isAlive.not() &&
                    runCatching { agentTools() }.getOrNull() == mapOf("read_note" to true, "write_note" to false)
            }
        } finally {
            dialog?.let { d -> TestHost.onEdt { d.dispose() } }
            System.setProperty("user.home", oldHome)
            IdeHost.closeProject(project)
        }
    }

    @Test
    fun `a server's OAuth sign-in and its secret input are asked for, and the server runs with the value`() = withServers(
        "mcp-secret", """"secret-notes": {"command": %JAVA%, "args": %ARGS%, "env": {"NOTES_TOKEN": "${'$'}{input:token}"}, "oauth": {"authLabel": "Notes Account"}}""",
    ) { _ ->
        TestHost.answerDialog("wants to authenticate to Notes Account", "Allow")
        val input = TestHost.waitForDialog("MCP Server Input")
        TestHost.onEdt {
            TestHost.components(input).filterIsInstance<JPasswordField>().single().text = "s3cret"
            TestHost.components(input).filterIsInstance<AbstractButton>().first { it.text == "OK" }.doClick()
        }
        TestHost.waitFor("the server's tools read with the input's value") {
            MCPToolsService.getInstance().mcpTools.value.any { s -> s.name == "secret-notes" && s.tools.any { it.description == "Reads a note for s3cret" } }
        }
    }

    @Test
    fun `the chat input's Configure tools button turns a tool off in the agent`() = withServers("mcp-tools-button", """"button-notes": {"command": %JAVA%, "args": %ARGS%}""") { project ->
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            TestHost.waitFor("the notes server's tools") { MCPToolsService.getInstance().mcpTools.value.any { it.name == "button-notes" && it.tools.isNotEmpty() } }
            val (window, input) = TestHost.openChatWindow(project)
            TestHost.chooseChatMode(window, "Agent")
            // The button is found by its presentation description, since it is an ActionButton
            // with no text.
            TestHost.onEdt { TestHost.components(window.component).filterIsInstance<ActionButton>().first { it.presentation.description == "Configure tools" }.click() }
            var box: JBCheckBox? = null
            TestHost.waitFor("the tools popup") {
                // The popup is its own window, so every showing window is searched for the
                // read_note checkbox.
                box = TestHost.onEdt { Window.getWindows().filter { it.isShowing }.flatMap { TestHost.components(it) }.filterIsInstance<JBCheckBox>().firstOrNull { it.text == "read_note" } }
                box != null
            }
            // Turns read_note off, since it starts enabled.
            TestHost.onEdt { box!!.doClick() }
            // Esc closes the popup and sends the change.
            TestHost.waitFor("the popup's focus") { TestHost.onEdt { SwingUtilities.getWindowAncestor(box) == KeyboardFocusManager.getCurrentKeyboardFocusManager().focusedWindow } }
            TestHost.typeKey(KeyEvent.VK_ESCAPE)
            TestHost.waitFor("the popup closed") { TestHost.onEdt { !box!!.isShowing } }
            TestHost.waitFor("read_note off in the agent") { agentTools("button-notes")["read_note"] == false }
            // The disabled read_note is also kept in the store.
            assertTrue(McpToolsStoreService.instance.getServers().first { it.name == "button-notes" }.tools.any { it.name == "read_note" && !it.isEnabled })
        } finally {
            if (signedIn) TestHost.signOut(project)
        }
    }

    @Test
    fun `a server's prompt chosen in the slash popup asks for its argument and fills the input`() = withServers("mcp-prompts", """"notes": {"command": %JAVA%, "args": %ARGS%}""") { project ->
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            TestHost.waitFor("the notes server's prompts") { MCPToolsService.getInstance().mcpTools.value.any { it.name == "notes" && it.status == "running" } }
            val (_, input) = TestHost.openChatWindow(project)
            TestHost.onEdt { input.text = "/greet" }
            var item: PromptTemplateListItemComponent? = null
            TestHost.waitFor("the server's prompt in the popup") {
                item = TestHost.onEdt { Window.getWindows().filter { it.isShowing }.flatMap { TestHost.components(it) }.filterIsInstance<PromptTemplateList>()
                    .flatMap { list -> (0 until list.model.size).map { list.model.getElementAt(it) } }.firstOrNull { it.conversationPromptTemplate.id == "mcp.notes.greet" } }
                item != null
            }
            // Enter on the input picks the highlighted popup item, which then asks for the
            // prompt's argument.
            TestHost.onEdt { input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED)) }
            var who: JComboBox<*>? = null
            TestHost.waitFor("the argument popup with the server's completions") {
                // The argument's combo box is recognised by the server's two completion/complete
                // values.
                who = TestHost.onEdt { Window.getWindows().filter { it.isShowing }.flatMap { TestHost.components(it) }.filterIsInstance<JComboBox<*>>().firstOrNull { it.itemCount == 2 && it.getItemAt(0) == "Ada" } }
                who != null
            }
            TestHost.onEdt {
                who!!.selectedItem = "Ada"
                TestHost.components(SwingUtilities.getWindowAncestor(who)).filterIsInstance<AbstractButton>().first { it.text == "Submit" }.doClick()
            }
            // The input must hold exactly the text of prompts/get's message built from the chosen
            // name.
            TestHost.waitFor("the prompt in the input") { TestHost.onEdt { input.text } == "Greet Ada warmly" }
        } finally {
            if (signedIn) TestHost.signOut(project)
        }
    }

    @Test
    fun `a server approved in the MCP page's Tool Auto-approve dialog runs its tools in agent mode without asking`() = withServers("mcp-approve", """"approve-notes": {"command": %JAVA%, "args": %ARGS%}""") { project ->
        TestHost.waitFor("the server's tools") { MCPToolsService.getInstance().mcpTools.value.any { it.name == "approve-notes" && it.tools.isNotEmpty() } }
        // The page is built on the EDT without a settings dialog; only its button is used.
        val page = TestHost.onEdt { McpConfigurable().createComponent() }
        // doClick opens a dialog, so it runs in invokeLater while the test thread waits for the
        // dialog.
        SwingUtilities.invokeLater { TestHost.components(page).filterIsInstance<AbstractButton>().first { it.text == "Tool Auto-approve..." }.doClick() }
        val dialog = TestHost.waitForDialog("MCP Tool Auto-approve")
        TestHost.onEdt {
            val tree = TestHost.components(dialog).filterIsInstance<CheckboxTree>().single()
            // The server's node is found among the tree root's children by the text of its user
            // object.
            val server = (tree.model.root as CheckedTreeNode).children().toList().map { it as CheckedTreeNode }.first { it.userObject.toString() == "approve-notes" }
            // Checking the server node approves all of its tools.
            tree.setNodeState(server, true)
            TestHost.components(dialog).filterIsInstance<AbstractButton>().first { it.text == "Save" }.doClick()
        }
        TestHost.waitFor("the server approved in the settings") { CopilotApplicationSettings.settings().isMcpServerApproved("approve-notes") }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val (window, input) = TestHost.openChatWindow(project)
            TestHost.chooseChatMode(window, "Agent")
            TestHost.sendPrompt(input, "Please use the tool `read_note`")
            // The tool's result must appear in the chat without a Continue click, which the other
            // agent-mode test needs.
            TestHost.waitFor("the tool's result in the answer, with no confirmation asked") {
                TestHost.onEdt { TestHost.components(window.component).filterIsInstance<JTextComponent>().any { it != input && it.document.getText(0, it.document.length).contains("read_note: success - note: hello") } }
            }
        } finally {
            if (signedIn) TestHost.signOut(project)
        }
    }

    @Test
    fun `a server's question during its tool call is asked in the chat, and the server gets the answer however long the user takes, and Stop closes it`() =
        withServers("mcp-elicit", """"ask-notes": {"command": %JAVA%, "args": %ARGS%, "env": {"NOTES_ASK": "1"}}""") { project ->
        TestHost.waitFor("the server's tools") { MCPToolsService.getInstance().mcpTools.value.any { s -> s.name == "ask-notes" && s.tools.any { it.name == "ask_name" } } }
        val signedIn = TestHost.signInIfNeeded(project)
        try {
            val (window, input) = TestHost.openChatWindow(project)
            TestHost.chooseChatMode(window, "Agent")
            // Only showing components count, so forms and buttons from earlier turns that are
            // hidden are ignored.
            fun shown(): List<java.awt.Component> = TestHost.onEdt { TestHost.components(window.component).filter { it.isShowing } }
            // The form is the parent of the label carrying the schema's title "Your name".
            fun form() = shown().firstOrNull { it is javax.swing.JLabel && it.text == "Your name" }?.parent
            // Sends the prompt, clicks Continue on the tool confirmation, and returns the server's
            // question form once it appears.
            fun ask(): java.awt.Container {
                TestHost.sendPrompt(input, "Please use the tool `ask_name`")
                TestHost.waitFor("the tool's confirmation") { shown().any { it is AbstractButton && it.text == "Continue" } }
                TestHost.onEdt { shown().filterIsInstance<AbstractButton>().first { it.text == "Continue" }.doClick() }
                TestHost.waitFor("the server's question in the chat") { form() != null }
                return form()!!
            }
            val form = ask()
            // The user takes longer over the form than the agent's MCP request timeout (30 s).
            Thread.sleep(33_000)
            fun submit() = TestHost.onEdt { TestHost.components(form).filterIsInstance<AbstractButton>().first { it.text == "Submit" }.doClick() }
            // An empty submit must leave the form open, because name is listed as required in the
            // requested schema.
            submit()
            assertTrue(TestHost.onEdt { form.isShowing }, "the required name is still empty")
            TestHost.onEdt { TestHost.components(form).filterIsInstance<javax.swing.JTextField>().single().text = "Ada" }
            submit()
            // The greeting shows that the server's blocked readLine got the accepted answer even
            // after the long wait.
            TestHost.waitFor("the server's answer made with the user's value") {
                shown().any { it is JTextComponent && it != input && it.document.getText(0, it.document.length).contains("ask_name: success - hello Ada") }
            }
            // A second question is raised only to be cancelled: Stop must close its form.
            ask()
            TestHost.onEdt { shown().filterIsInstance<ActionButton>().first { it.getAction() is com.github.cyvotia.chat.input.StopAction }.click() }
            TestHost.waitFor("the form closed by Stop") { form() == null }
        } finally {
            if (signedIn) TestHost.signOut(project)
        }
    }

    /** Opens a project whose mcp.json (saved on the MCP settings page) names [servers], then runs [block]. */
    private fun withServers(name: String, servers: String, block: (Project) -> Unit) {
        val project = TestHost.openProject("$name-project", showWindow = true)
        val oldHome = System.getProperty("user.home")
        System.setProperty("user.home", Files.createDirectories(TestHost.home.resolve("$name-home")).toString())
        try {
            TestHost.waitFor("the agent to start") { CopilotAgentProcessService.getInstance().isRunning }
            // Gson JSON-encodes the path and the argument list so that quotes and backslashes
            // survive being spliced into mcp.json.
            val java = Gson().toJson(File(System.getProperty("java.home"), "bin/java").path)
            val args = Gson().toJson(listOf("-cp", System.getProperty("java.class.path"), "com.github.cyvotia.McpToolsTestKt"))
            val page = McpConfigurable()
            TestHost.onEdt {
                TestHost.components(page.createComponent()).filterIsInstance<JBTextArea>().first().text =
                    """{"servers": {${servers.replace("%JAVA%", java).replace("%ARGS%", args)}}}"""
                page.apply()
            }
            block(project)
        } finally {
            // Disposes every dialog still showing, whichever step of block failed.
            TestHost.onEdt { Window.getWindows().filterIsInstance<JDialog>().filter { it.isShowing }.forEach { it.dispose() } }
            System.setProperty("user.home", oldHome)
            IdeHost.closeProject(project)
        }
    }

    /** The tools of the server [name] and their status as the agent keeps them. */
    private fun agentTools(name: String = "notes"): Map<String, Boolean> {
        // Sends a status update with an empty list and reads the agent's reply, which lists each
        // server with its tools; it waits at most 10 s.
        val servers = CopilotAgentProcessService.getInstance().updateToolsStatus(MCPUpdateToolsStatusCommand(emptyList())).blockingGet(10, TimeUnit.SECONDS)
        // Round-trips through JsonRPC.gson to read the reply as plain JSON; first throws
        // NoSuchElementException when the server is not listed.
        val notes = JsonRPC.gson.toJsonTree(servers).asJsonArray.map { it.asJsonObject }.first { it.get("name").asString == name }
        return notes.getAsJsonArray("tools").map { it.asJsonObject }.associate { it.get("name").asString to it.get("enabled").asBoolean }
    }
}

/** A tiny MCP server over stdio (one JSON-RPC message a line) with two note tools; the test's mcp.json runs it. */
fun main() {
    // Written to stderr so that stdout carries only JSON-RPC lines.
    System.err.println("notes server ready")
    // Reads until readLine returns null at the end of input, which ends the process when the
    // client closes its stdin.
    generateSequence(::readLine).forEach { line ->
        val message = JsonParser.parseString(line).asJsonObject
        // Messages without an id are notifications and get no reply.
        val id = message.get("id") ?: return@forEach
        // tools/list appends " for <token>" to read_note's description when NOTES_TOKEN is set and
        // adds ASK_TOOL when NOTES_ASK is set; newlines are stripped to keep the reply on one
        // line. tools/call answers ask_name through askName and any other tool with a fixed note.
        val result = when (message.get("method").asString) {
            "initialize" -> """{"protocolVersion": "2025-06-18", "capabilities": {"tools": {}, "prompts": {}}, "serverInfo": {"name": "notes", "version": "1"}}"""
            "prompts/list" -> """{"prompts": [{"name": "greet", "description": "Greets someone", "arguments": [{"name": "who", "required": true}]}]}"""
            "prompts/get" -> """{"messages": [{"role": "user", "content": {"type": "text", "text": "Greet ${message.getAsJsonObject("params").getAsJsonObject("arguments").get("who").asString} warmly"}}]}"""
            "completion/complete" -> """{"completion": {"values": ["Ada", "Alan"]}}"""
            "tools/call" -> if (message.getAsJsonObject("params").get("name").asString == "ask_name") askName() else """{"content": [{"type": "text", "text": "note: hello"}]}"""
            "tools/list" -> """{"tools": [{"name": "read_note", "description": "Reads a note${System.getenv("NOTES_TOKEN")?.let { " for $it" } ?: ""}", "inputSchema": {"type": "object"}},
                {"name": "write_note", "description": "Writes a note", "inputSchema": {"type": "object"}}${if (System.getenv("NOTES_ASK") != null) ASK_TOOL else ""}]}""".replace("\n", "")
            else -> null
        }
        // The id is echoed as raw JSON, so numeric and string ids both come back unchanged; an
        // unknown method gets the JSON-RPC method-not-found error.
        println(if (result != null) """{"jsonrpc": "2.0", "id": $id, "result": $result}""" else """{"jsonrpc": "2.0", "id": $id, "error": {"code": -32601, "message": "no such method"}}""")
        // stdout is a pipe here, so each reply is flushed at once rather than left in the buffer.
        System.out.flush()
    }
}

/**
 * Starts with a comma so it can follow write_note's entry inside the tools array.
 */
private const val ASK_TOOL = """, {"name": "ask_name", "description": "Greets the user by the name it asks for", "inputSchema": {"type": "object"}}"""

/** Asks the client for the user's name (elicitation/create) and answers the tool call with a greeting made from it. */
private fun askName(): String {
    // The request uses a fixed id, ask-1, and is flattened to one line like every other message.
    println("""{"jsonrpc": "2.0", "id": "ask-1", "method": "elicitation/create", "params": {"message": "Who are you?",
        "requestedSchema": {"type": "object", "properties": {"name": {"type": "string", "title": "Your name"}}, "required": ["name"]}}}""".replace("\n", ""))
    System.out.flush()
    // The next line read is taken as the client's answer and its result is used; it stays blocked
    // for as long as the user takes.
    val answer = JsonParser.parseString(readLine()).asJsonObject.getAsJsonObject("result")
    // accept gives "hello <name>"; any other action gives "no name: <action>".
    val text = if (answer.get("action").asString == "accept") "hello " + answer.getAsJsonObject("content").get("name").asString else "no name: " + answer.get("action").asString
    return """{"content": [{"type": "text", "text": "$text"}]}"""
}
