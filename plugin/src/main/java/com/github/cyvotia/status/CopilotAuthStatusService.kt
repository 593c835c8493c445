package com.github.cyvotia.status

import com.github.cyvotia.util.InitState
import com.github.cyvotia.util.MutableInitStateFlow
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The sign-in status as [CopilotAuthStatus], for subscribers that come and go. */
interface CopilotAuthStatusService {
    /** Calls [onStatus] with the current status now and with each change. */
    fun subscribe(onStatus: (CopilotAuthStatus) -> Unit): CopilotAuthStatusSubscription

    /** The current status, not initialized until the first one is known. */
    val authStatus: StateFlow<InitState<CopilotAuthStatus>>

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

        override val authStatus: StateFlow<InitState<CopilotAuthStatus>> by lazy {
            val flow = MutableInitStateFlow<CopilotAuthStatus>()
            subscribe { flow.value = InitState.Ready(it) }
            flow.asStateFlow()
        }
    }
}
