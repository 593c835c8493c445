package com.github.cyvotia.status

import java.util.concurrent.CopyOnWriteArrayList

/** The sign-in status as [CopilotAuthStatus], for subscribers that come and go. */
interface CopilotAuthStatusService {
    /** Calls [onStatus] with the current status now and with each change. */
    fun subscribe(onStatus: (CopilotAuthStatus) -> Unit): CopilotAuthStatusSubscription

    /** The shared instance, fed by [subscribeToCopilotAuthStatus]. */
    companion object : CopilotAuthStatusService {
        private val subscribers = CopyOnWriteArrayList<(CopilotAuthStatus) -> Unit>()

        @Volatile
        private var status: CopilotAuthStatus? = null

        @JvmStatic
        fun getInstance(): CopilotAuthStatusService = this

        override fun subscribe(onStatus: (CopilotAuthStatus) -> Unit): CopilotAuthStatusSubscription {
            synchronized(this) {
                if (status == null) subscribeToCopilotAuthStatus { next -> status = next; subscribers.forEach { it(next) } }
            }
            subscribers += onStatus
            status?.let(onStatus)
            return CopilotAuthStatusSubscription { subscribers.remove(onStatus) }
        }
    }
}
