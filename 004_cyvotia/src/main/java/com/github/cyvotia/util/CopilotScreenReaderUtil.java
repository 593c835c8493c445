/*
 * Sends screen reader announcements through a visible IDE frame, but only when the screen reader
 * setting is on, the runtime supports announcements and the platform is macOS.
 */
package com.github.cyvotia.util;

import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.settings.CopilotApplicationState;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.ui.accessibility.AccessibleAnnouncerUtil;
import com.jetbrains.JBR;

import javax.accessibility.Accessible;

public final class CopilotScreenReaderUtil {

    private CopilotScreenReaderUtil() {
    }

    public static void announce(String message, boolean interruptCurrentOutput) {
        if (!isSafeAnnouncingAvailable()) {
            return;
        }

        Accessible frame = WindowManager.getInstance().findVisibleFrame();
        // Without a visible frame the message is dropped silently.
        if (frame == null) {
            return;
        }

        // interruptCurrentOutput is passed through unchanged to the announcer.
        AccessibleAnnouncerUtil.announce(frame, message, interruptCurrentOutput);
    }

    public static boolean isAnnouncingAvailable() {
        CopilotApplicationState applicationSettings = CopilotApplicationSettings.settings();
        // Missing settings count as disabled, so the later checks are skipped.
        return applicationSettings != null &&
                applicationSettings.isScreenReaderEnabled() &&
                JBR.isAccessibleAnnouncerSupported();
    }

    /**
     * Adds the macOS requirement on top of isAnnouncingAvailable; announce uses this stricter
     * check.
     */
    public static boolean isSafeAnnouncingAvailable() {
        // Announcements are only made on macOS.
        return SystemInfo.isMac && isAnnouncingAvailable();
    }

}
