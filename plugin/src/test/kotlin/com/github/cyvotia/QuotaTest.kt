package com.github.cyvotia

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.services.CopilotQuotaService
import com.intellij.idea.IdeHost
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.time.Instant
import java.time.LocalDate

/** The quota cache: filled from the agent's count when the user signs in, emptied on sign-out. */
class QuotaTest {
    companion object {
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun boot() {
            project = TestHost.openProject("quota-project")
        }

        @JvmStatic
        @AfterAll
        fun close() = IdeHost.closeProject(project)
    }

    @Test
    fun `signing in fills the quota cache with the free plan's counts, signing out empties it`() {
        val quota = CopilotQuotaService.getInstance()
        // The quota service follows the sign-in state as it changes; signing in again before it has seen the sign-out
        // would look like no change to it, so the test waits for the cache it clears on that sign-out.
        val before = Instant.now()
        if (GitHubService.getInstance().isSignedIn) {
            TestHost.signOut(project)
            TestHost.waitFor("the quota cache cleared by the sign-out") {
                quota.quotaInfo.value.let { it.quotaResponse == null && !it.updatedAt.isBefore(before) }
            }
        }
        TestHost.signIn(project)
        TestHost.waitFor("signed in") { GitHubService.getInstance().isSignedIn }
        TestHost.waitFor("the quota from the agent") { quota.quotaInfo.value.quotaResponse != null }
        val response = quota.getCachedQuotaInfo()!!
        assertEquals(50, response.chat!!.entitlement)
        assertEquals(2000, response.completions!!.entitlement)
        assertTrue(response.chat!!.remaining in 0..50)
        assertEquals(LocalDate.now().withDayOfMonth(1).plusMonths(1).toString(), response.resetDate)

        TestHost.signOut(project)
        TestHost.waitFor("the quota cache cleared") { quota.quotaInfo.value.quotaResponse == null }
    }
}
