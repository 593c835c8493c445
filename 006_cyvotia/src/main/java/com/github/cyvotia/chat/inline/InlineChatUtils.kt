/*
 * Decides whether inline chat is usable from auth readiness plus chat preconditions, optionally
 * narrowed per file by content exclusion. The one-shot checks read the current flow values, while
 * onInlineChatDisabled watches both flows and reacts only to the enabled-to-disabled edge.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.precondition.ChatPreconditionsService
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.contentExclusion.getStatus
import com.github.cyvotia.status.CopilotAuthStatusService
import com.github.cyvotia.status.isReady
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

fun isInlineChatEnabled(): Boolean {
    val authReadiness = CopilotAuthStatusService.getInstance().authReadiness.value
    val preconditions = ChatPreconditionsService.getInstance().preconditions.value
    // Fold's first branch yields false, so that preconditions case counts as disabled.
    return authReadiness.isReady() && (preconditions.fold({ false }) { it.status().isOk })
}

fun ifInlineChatEnabledForFile(file: VirtualFile, block: () -> Unit) {
    if (!isInlineChatEnabled()) return
    // The block runs from the status callback, and only when the file isn't blocked.
    ContentExclusionStatusService.getInstance().getStatus(file) {
        if (!it.isBlocked()) block()
    }
}

// Calls onDisabled whenever inline chat switches from enabled to disabled.
fun CoroutineScope.onInlineChatDisabled(onDisabled: () -> Unit) {
    launch {
        // Starting false means an initially disabled state never fires; emissions true, false fire
        // once, and false, false never fire.
        var wasEnabled = false

        // This recomputes the same predicate as isInlineChatEnabled whenever either flow emits.
        combine(
            CopilotAuthStatusService.getInstance().authReadiness,
            ChatPreconditionsService.getInstance().preconditions,
        ) { authReadiness, preconditions ->
            authReadiness.isReady() && preconditions.fold({ false }) { it.status().isOk }
        }
            .collect { isEnabled ->
                if (wasEnabled && !isEnabled)
                    onDisabled()
                wasEnabled = isEnabled
            }
    }
}
