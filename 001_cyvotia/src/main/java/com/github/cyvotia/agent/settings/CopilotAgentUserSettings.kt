/*
 * Persists two flags that turn off the accept-all and discard-all warnings. The platform stores
 * them in copilotAgentUserSettings.xml and shares one service instance.
 */
package com.github.cyvotia.agent.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil

@State(
    name = "CopilotAgentUserSettings",
    storages = [Storage("copilotAgentUserSettings.xml")],
)
@Service
class CopilotAgentUserSettings : PersistentStateComponent<CopilotAgentUserSettings> {
    var suppressAcceptAllWarning: Boolean = false
    var suppressDiscardAllWarning: Boolean = false

    /**
     * Returning this lets the platform serialize the component's own public var fields.
     */
    override fun getState(): CopilotAgentUserSettings = this

    override fun loadState(state: CopilotAgentUserSettings) {
        // copyBean copies the loaded field values onto this instance, so holders of the service
        // see the restored flags.
        XmlSerializerUtil.copyBean(state, this)
    }

    companion object {
        fun getInstance(): CopilotAgentUserSettings = service()
    }
}
