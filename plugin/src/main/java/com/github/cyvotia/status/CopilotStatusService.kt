package com.github.cyvotia.status

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Pair

/**
 * Holds the current status and tells the application's [CopilotStatusListener]s of each change.
 */
object CopilotStatusService {
    private val LOG = Logger.getInstance(CopilotStatusService::class.java)

    private val lock = Any()

    @Volatile
    private var status: CopilotStatus = CopilotStatus.NotSignedIn

    @Volatile
    private var message: String? = null

    @JvmStatic
    fun getCurrentStatus(): Pair<CopilotStatus, String?> = synchronized(lock) { Pair.create(status, message) }

    @JvmStatic
    fun isClientRequestsDisabled(): Boolean = status.isDisablingClientRequests

    /**
     * Sets the status and publishes it; an unchanged status with an unchanged message is published
     * again only when [forcePublish] is set.
     */
    @JvmStatic
    @JvmOverloads
    fun notifyApplication(status: CopilotStatus, customMessage: String? = null, forcePublish: Boolean = false) {
        // Set and published under one lock, so listeners hear the changes in the order they were made.
        synchronized(lock) {
            val changed = this.status != status || this.message != customMessage
            this.status = status
            this.message = customMessage
            if (!changed && !forcePublish) return
            LOG.debug("Copilot status: $status ${customMessage ?: ""}")
            val application = ApplicationManager.getApplication() ?: return
            if (application.isDisposed) return
            application.messageBus.syncPublisher(CopilotStatusListener.TOPIC).onCopilotStatus(status, customMessage)
        }
    }
}
