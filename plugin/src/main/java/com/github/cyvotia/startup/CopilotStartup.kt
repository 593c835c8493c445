package com.github.cyvotia.startup

import com.intellij.openapi.extensions.ExtensionPointName

/** Work that runs each time the plugin has finished its handshake with an agent process. */
interface CopilotStartup {
    fun afterLanguageServerHandshake()

    companion object {
        @JvmField
        val EP_NAME: ExtensionPointName<CopilotStartup> = ExtensionPointName.create("com.github.cyvotia.copilotStartup")
    }
}
