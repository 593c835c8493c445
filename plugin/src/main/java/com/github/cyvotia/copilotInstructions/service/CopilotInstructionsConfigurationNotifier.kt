package com.github.cyvotia.copilotInstructions.service

import com.github.cyvotia.lang.agent.CopilotInstructionsConfigurationListener
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.startup.CopilotStartup

/**
 * Starts watching the global instruction files once an agent is set up, and sends the agent the
 * settings again when they change.
 */
class CopilotInstructionsConfigurationNotifier : CopilotStartup, CopilotInstructionsConfigurationListener {
    override fun afterLanguageServerHandshake() {
        CopilotInstructionsFileListenerService.getInstance().startWatchingConfigFile()
    }

    override fun onInstructionsConfigurationChanged() {
        LSPManager.getInstance().notifyConfigurationChanged(EditorSettings.basedOn(CopilotApplicationSettings.settings()))
    }
}
