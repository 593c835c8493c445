package com.github.cyvotia.agent.ui

import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.delay

/** Waits [delaySeconds], then accepts the file's changes if it still has pending changes in [vm]. */
internal suspend fun VirtualFile.autoApprove(delaySeconds: Int, vm: AbstractCopilotWorkingSetViewModel) {
    delay(delaySeconds * 1000L)
    if (vm.hasChanges(this)) {
        vm.acceptChanges(this)
    }
}
