package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.github.codingAgent.CopilotWorkingStatus
import com.github.cyvotia.github.codingAgent.GitHubPullRequest
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.project.Project

/**
 * Remembers the last known status of each job and which jobs changed status since the user last
 * looked at them. Used on the EDT.
 */
class StatusChangeManager(
    private val project: Project,
    private val log: Logger,
) {
    private val lastKnownStatus = HashMap<Int, CopilotWorkingStatus?>()
    private val updated = HashSet<Int>()

    fun refreshLastKnownStatus(pullRequests: List<GitHubPullRequest>) {
        lastKnownStatus.clear()
        pullRequests.forEach { lastKnownStatus[it.number] = it.copilotWorkStatus }
        updated.retainAll(lastKnownStatus.keys)
    }

    /** Records the statuses of a poll; true when a known job's status changed. */
    fun recordStatusChanges(pullRequests: List<GitHubPullRequest>): Boolean {
        var changed = false
        for (pr in pullRequests) {
            if (lastKnownStatus.containsKey(pr.number) && lastKnownStatus[pr.number] != pr.copilotWorkStatus) {
                log.info("Coding agent job #${pr.number} in ${project.name}: ${lastKnownStatus[pr.number]} -> ${pr.copilotWorkStatus}")
                updated.add(pr.number)
                changed = true
            }
            lastKnownStatus[pr.number] = pr.copilotWorkStatus
        }
        return changed
    }

    fun isUpdated(prNumber: Int): Boolean = prNumber in updated

    /** True when the job was marked as updated. */
    fun markAsRead(prNumber: Int): Boolean = updated.remove(prNumber)
}
