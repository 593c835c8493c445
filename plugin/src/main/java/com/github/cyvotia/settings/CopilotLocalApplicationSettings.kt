package com.github.cyvotia.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.Transient

import java.time.ZonedDateTime
import java.time.format.DateTimeParseException

/**
 * Application settings that stay on this machine (they are not shared with other installations),
 * such as the time of the last plugin update check.
 */
@Service(Service.Level.APP)
@State(name = "github-copilot-local", storages = [Storage("github-copilot-local.xml")])
class CopilotLocalApplicationSettings : PersistentStateComponent<CopilotLocalApplicationSettings.LocalState> {
    private var state = LocalState()

    override fun getState(): LocalState = state

    override fun loadState(state: LocalState) {
        this.state = state
    }

    class LocalState {
        /** The last update check as ISO-8601 text, the form it is saved in. */
        var lastUpdateCheckTime: String? = null

        @get:Transient
        @set:Transient
        var lastUpdateCheck: ZonedDateTime?
            get() = lastUpdateCheckTime?.let {
                try {
                    ZonedDateTime.parse(it)
                } catch (_: DateTimeParseException) {
                    null
                }
            }
            set(value) {
                lastUpdateCheckTime = value?.toString()
            }
    }

    companion object {
        @JvmStatic
        fun settings(): LocalState =
            ApplicationManager.getApplication().getService(CopilotLocalApplicationSettings::class.java).state
    }
}
