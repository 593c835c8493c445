package com.github.cyvotia.util;

import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.settings.CopilotApplicationState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.ui.accessibility.AccessibleAnnouncerUtil;
import com.jetbrains.JBR;

import javax.accessibility.Accessible;

public final class CopilotScreenReaderUtil {
    private CopilotScreenReaderUtil() {
    }

    /**
     * Announce a message to a screen reader.
     *
     * @param message    The message to be announced (will be announced as text).
     * @param isAssertive True if the message needs to be announced immediately.
     *                    False if the message can wait until there is a gap in other speech.
     */
    public static void announce(String message, boolean isAssertive) {
        // Checked before touching the window manager, so on other platforms or with announcing
        // unavailable this is a no-op.
        if (!isSafeAnnouncingAvailable()) return;

        try {
            Accessible mainFrame = WindowManager.getInstance().findVisibleFrame();
            // With no visible frame there is no accessible target, so the message is dropped
            // silently.
            if (mainFrame == null) return;
            AccessibleAnnouncerUtil.announce(mainFrame, message, isAssertive);
        } catch (Exception e) {
            // Failures are logged at debug only and never reach the caller.
            Logger.getInstance(CopilotScreenReaderUtil.class).debug("Failed to announce to screen reader", e);
        }
    }

    /**
     * Whether screen reader announcing is available, either because it was enabled
     * in the settings or because the runtime supports it.
     */
    public static boolean isAnnouncingAvailable() {
        CopilotApplicationState applicationSettings = CopilotApplicationSettings.settings();
        boolean manuallyEnabled = applicationSettings.isScreenReaderEnabled();
        boolean jbrSupported = JBR.isAccessibleAnnouncerSupported();

        // Either source suffices: the setting enables announcing even when the runtime reports no
        // support.
        return manuallyEnabled || jbrSupported;
    }

    /**
     * Whether screen reader announcing is available on a platform where it is
     * considered safe to use (macOS or Windows).
     **/
    public static boolean isSafeAnnouncingAvailable() {
        return (SystemInfo.isMac || SystemInfo.isWindows) && isAnnouncingAvailable();
    }
}
