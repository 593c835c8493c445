/*
 * Starts plugin update checks when a project opens. An immediate check runs at most once per
 * instance and once per day, using a stored timestamp. A repeating check runs every 24 hours
 * against whichever project is current. Both paths go through queueUpdateCheck, which obeys the
 * checkForUpdate setting before it queues the updater task.
 */
package com.github.cyvotia.update

import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotLocalApplicationSettings
import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CopilotUpdateStartupActivity : ProjectActivity {
    private val hasRun = AtomicBoolean(false)

    @RequiresBackgroundThread
    override suspend fun execute(project: Project) {
        scheduleImmediateUpdateCheck(project)
        scheduleRepeatedUpdateCheck()
    }

    private fun scheduleImmediateUpdateCheck(project: Project) {
        // Only run once per IJ session.
        if (!hasRun.compareAndSet(false, true) || ApplicationManager.getApplication().isUnitTestMode) {
            return
        }

        // Only check for updates once per day
        val now = ZonedDateTime.now()
        val lastCheck = CopilotLocalApplicationSettings.settings().lastUpdateCheck
        // Null means no check was ever recorded. If the last check was at 09:00 yesterday, a start
        // at 08:00 today is skipped and one at 10:00 goes ahead.
        if (lastCheck != null && lastCheck.plusDays(1).isAfter(now)) {
            return
        }

        // Record the last update check time
        CopilotLocalApplicationSettings.settings().lastUpdateCheck = now

        // Queue update check
        queueUpdateCheck(project)
    }

    private fun scheduleRepeatedUpdateCheck() {
        // Only schedule once per IJ session.
        if (!repeatedCheckScheduled.compareAndSet(false, true)) {
            return
        }

        // The first run comes 24 hours after scheduling, since the immediate path covers startup,
        // and each delay is counted from the end of the previous run.
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
            {
                // With no current project, that cycle is skipped and the next one follows a day
                // later.
                val project = ApplicationUtil.findCurrentProject()
                if (project != null) {
                    queueUpdateCheck(project)
                }
            },
            24,
            24,
            TimeUnit.HOURS,
        )
    }

    /**
     * The immediate path has already stored its timestamp before this point, so the daily window
     * advances even when checks are disabled.
     */
    private fun queueUpdateCheck(project: Project) {
        if (!CopilotApplicationSettings.settings().checkForUpdate) {
            Logger.getInstance(CopilotUpdateStartupActivity::class.java).debug("Update check is disabled")
            return
        }
        CopilotPluginUpdater.CheckUpdatesTask(project).queue()
    }

    private companion object {
        /**
         * Being in the companion, this flag is shared by every instance, unlike hasRun.
         */
        private val repeatedCheckScheduled = AtomicBoolean(false)
    }
}
