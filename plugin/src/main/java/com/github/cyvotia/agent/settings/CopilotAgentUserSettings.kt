/*
 * Keeps three per-user flags that switch off confirmation warnings, which the IntelliJ platform
 * persists to copilotAgentUserSettings.xml. The platform reads getState when saving and calls
 * loadState after reading, and getInstance looks the service up through the platform.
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
    storages = [Storage("copilotAgentUserSettings.xml")]
)
@Service
class CopilotAgentUserSettings : PersistentStateComponent<CopilotAgentUserSettings> {
    
    var suppressAcceptAllWarning: Boolean = false
    var suppressDiscardAllWarning: Boolean = false
    var suppressDelegateToCodingAgentWarning: Boolean = false
    
    override fun getState(): CopilotAgentUserSettings = this
    
    override fun loadState(state: CopilotAgentUserSettings) {
        // Copies the loaded values onto this live instance, so holders of an existing reference
        // see them.
        XmlSerializerUtil.copyBean(state, this)
    }
    
    companion object {
        fun getInstance(): CopilotAgentUserSettings {
            return service<CopilotAgentUserSettings>()
        }
    }
}
