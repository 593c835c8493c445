/*
 * Chooses a telemetry backend once, when the object is constructed, and forwards each track call
 * to it. Events are dropped by a no-op service in CI, in unit-test mode or when the user setting
 * disables telemetry.
 */
package com.github.cyvotia.telemetry;

import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.intellij.openapi.application.ApplicationManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;

/**
 * Creates the appropriate delegate {@code TelemetryService} given CI, unit-test mode
 * and user-setting, and delegates to it.
 */
public class EnablingTelemetryService implements TelemetryService {
  /**
   * Computed during construction and final, so a later change to the telemetry setting does not
   * switch the delegate.
   */
  private final TelemetryService defaultDelegate = createDelegate();

  private @NotNull TelemetryService createDelegate() {

    boolean isCI = isRunningInCi();
    boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
    boolean isTelemetryDisabled = !isTelemetryEnabled();
    if (isCI || isUnitTestMode || isTelemetryDisabled) {
      return new NoopTelemetryService();
    }

    return new GitHubPanicTelemetryService();
  }

  @Override
  public void track(@NotNull String name, @NotNull Map<String, String> properties) {
    defaultDelegate.track(name, properties);
  }

  @TestOnly
  TelemetryService getDefaultDelegate() {
    return defaultDelegate;
  }

  @TestOnly
  boolean isRunningInCi() {
    // Any value of the CI variable, even an empty one, counts as CI.
    return System.getenv("CI") != null;
  }

  boolean isTelemetryEnabled() {
    return CopilotApplicationSettings.settings().enableTelemetry;
  }
}
