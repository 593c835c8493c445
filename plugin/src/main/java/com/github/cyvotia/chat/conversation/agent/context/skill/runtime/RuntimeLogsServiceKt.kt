/*
 * Returns the text of the selected run content's console, with the console looked up on the EDT.
 * It gives null when nothing is selected or the console is not a ConsoleViewImpl.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.runtime

import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.runContentManager
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.intellij.execution.impl.ConsoleViewImpl

fun RuntimeLogsService(): RuntimeLogsService = object: RuntimeLogsService {
    override fun getOutput(): String? {
        val runContentDescriptor = project.runContentManager.selectedContent ?: return null
        return (runOnEdtAndWait { runContentDescriptor.executionConsole } as? ConsoleViewImpl)?.text
    }
}
