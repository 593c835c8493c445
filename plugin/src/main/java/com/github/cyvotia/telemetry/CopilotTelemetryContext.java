/*
 * Builds, once when the class is first used, a read-only map of telemetry properties shared by
 * every event. The static initializer calls ApplicationManager.getApplication() through
 * isDeveloperMode, so first use needs a running application.
 */
package com.github.cyvotia.telemetry;

import com.github.cyvotia.CopilotPlugin;
import com.github.cyvotia.CopilotSessionId;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PermanentInstallationID;
import com.intellij.openapi.util.SystemInfoRt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class CopilotTelemetryContext {

    static final Map<String, String> staticProperties;

    private CopilotTelemetryContext() {
    }

    /**
     * Maps the host to Node-style platform names, and falls back to the raw OS name for other
     * systems.
     */
    @NotNull
    private static String vscodeOSName() {
        if (SystemInfoRt.isWindows) {
            return "win32";
        }
        if (SystemInfoRt.isLinux) {
            return "linux";
        }
        if (SystemInfoRt.isMac) {
            return "darwin";
        }
        return SystemInfoRt.OS_NAME;
    }

    static boolean isDeveloperMode() {
        return ApplicationManager.getApplication().isInternal();
    }

    static String build() {
        return isDeveloperMode() ? "dev" : "";
    }

    static {
        Map<String, String> m = new HashMap<>();
        // Machine and session ids are each stored under both a common_ and a client_ key, with
        // identical values.
        m.put("common_vscodemachineid", PermanentInstallationID.get());
        m.put("client_machineid", PermanentInstallationID.get());
        m.put("common_vscodesessionid", CopilotSessionId.SESSION_ID);
        m.put("client_sessionid", CopilotSessionId.SESSION_ID);
        m.put("common_os", vscodeOSName());
        m.put("common_platformversion", SystemInfoRt.OS_VERSION);
        m.put("common_uikind", "desktop");
        m.put("editor_plugin_version", CopilotPlugin.pluginVersionString());
        m.put("editor_version", CopilotPlugin.editorVersionString());
        m.put("common_extname", "copilot-intellij");
        m.put("common_extversion", CopilotPlugin.getVersion());
        // Both flags follow internal mode: copilot_build is "dev" and copilot_buildType is "true",
        // or "" and "false".
        m.put("copilot_build", CopilotTelemetryContext.build());
        m.put("copilot_buildType", String.valueOf(isDeveloperMode()));
        // Once wrapped, the map rejects writes.
        staticProperties = Collections.unmodifiableMap(m);
    }
}
