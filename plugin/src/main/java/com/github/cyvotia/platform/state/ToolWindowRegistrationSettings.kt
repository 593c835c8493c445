/*
 * Application-level persistent settings for tool window registration. They are stored in
 * toolWindowRegistration.xml and hold a ToolWindowRegistrationState that starts from its
 * no-argument constructor.
 */
package com.github.cyvotia.platform.state

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

@Service
@State(name = "ToolWindowRegistration", storages = [Storage("toolWindowRegistration.xml")])
class ToolWindowRegistrationSettings : SimplePersistentStateComponent<ToolWindowRegistrationState>(ToolWindowRegistrationState()) {
    companion object {
        /**
         * Resolved once, on first access to the companion. If the application returns no service,
         * this throws with the class name and its class loader in the message.
         */
        val instance: ToolWindowRegistrationSettings =
            ApplicationManager.getApplication().getService(ToolWindowRegistrationSettings::class.java)
                ?: throw RuntimeException("Cannot find service ${ToolWindowRegistrationSettings::class.java.name} (classloader: ${ToolWindowRegistrationSettings::class.java.classLoader}")
    }
}
