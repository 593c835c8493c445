package com.github.cyvotia.mstelemetry;

import com.github.cyvotia.CopilotPlugin;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service for sending telemetry events.
 */
@Service(Service.Level.APP)
public final class MsTelemetryService implements Disposable {
    private static final Logger LOG = Logger.getInstance(MsTelemetryService.class);
    /**
     * Callers pass bare names. For example, "chat" is sent as "copilot/intellij/chat".
     */
    private static final String EVENT_PREFIX = "copilot/intellij/";
    private final MsTelemetryClient client = new MsTelemetryClient();
    /**
     * These three flags are fixed when the service is created. Only enableTelemetry is read again
     * for each event.
     */
    private final boolean isCI = System.getenv("CI") != null;
    private final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
    private final boolean isUiTest = CopilotPlugin.isIntegrationTestRun();

    private String prefixEventName(@NotNull final String eventName) {
        return EVENT_PREFIX + eventName;
    }

    private boolean isTelemetryEnabled() {
        return CopilotApplicationSettings.settings().enableTelemetry;
    }

    private boolean shouldSendTelemetry() {
        // All checks must pass. A CI variable with any value, even an empty one, turns sending
        // off.
        return !isCI && !isUnitTestMode && !isUiTest && isTelemetryEnabled();
    }

    /**
     * Get the singleton instance of the service.
     * 
     * @return the singleton instance
     */
    public static MsTelemetryService getInstance() {
        return ApplicationManager.getApplication().getService(MsTelemetryService.class);
    }

    /**
     * Builder for constructing telemetry events with properties and measurements.
     */
    public class EventBuilder {
        private final String eventName;
        private final Project project;
        /**
         * Plain HashMaps, so a builder should not be shared between threads.
         */
        private final Map<String, String> properties = new HashMap<>();
        private final Map<String, Double> measurements = new HashMap<>();

        private EventBuilder(@NotNull final String eventName) {
            this.eventName = eventName;
            // Without a project, track adds no project session ID.
            this.project = null;
        }

        private EventBuilder(@NotNull final String eventName, @NotNull final Project project) {
            this.eventName = eventName;
            this.project = project;
        }

        /**
         * Add a property to the event.
         * 
         * @param key   property name
         * @param value property value (null values are ignored)
         * @return this builder for method chaining
         */
        public EventBuilder withProperty(@NotNull final String key, @Nullable final String value) {
            if (value != null) {
                // A later value for the same key replaces an earlier one. A null value leaves any
                // earlier value in place.
                properties.put(key, value);
            }
            return this;
        }

        /**
         * Add multiple properties to the event.
         * 
         * @param properties map of property names and values (a null map is ignored)
         * @return this builder for method chaining
         */
        public EventBuilder withProperties(@Nullable final Map<String, String> properties) {
            if (properties != null) {
                // Keys already set are overwritten by the map's values.
                this.properties.putAll(properties);
            }
            return this;
        }

        /**
         * Add a measurement to the event.
         * 
         * @param key   measurement name
         * @param value measurement value
         * @return this builder for method chaining
         */
        public EventBuilder withMeasurement(@NotNull final String key, final double value) {
            measurements.put(key, value);
            return this;
        }

        /**
         * Add multiple measurements to the event.
         * 
         * @param measurements map of measurement names and values (a null map is
         *                     ignored)
         * @return this builder for method chaining
         */
        public EventBuilder withMeasurements(@Nullable final Map<String, Double> measurements) {
            if (measurements != null) {
                this.measurements.putAll(measurements);
            }
            return this;
        }

        /**
         * Convenience method for adding result property.
         * 
         * @param result the result
         * @return this builder for method chaining
         */
        public EventBuilder withResult(@NotNull final String result) {
            return withProperty("result", result);
        }

        /**
         * Convenience method for adding duration measurement.
         * 
         * @param durationMs duration in milliseconds
         * @return this builder for method chaining
         */
        public EventBuilder withDuration(final long durationMs) {
            return withMeasurement("duration", durationMs);
        }

        /**
         * Convenience method for adding error message.
         * 
         * @param errorMessage the error message to add
         * @return this builder for method chaining
         */
        public EventBuilder withErrorMessage(@NotNull final String errorMessage) {
            return withProperty("errorMessage", errorMessage);
        }

        /**
         * Convenience method for adding full error stack trace.
         * 
         * @param errorStack the full stack trace of the error
         * @return this builder for method chaining
         */
        public EventBuilder withErrorStack(@NotNull final String errorStack) {
            return withProperty("errorStack", errorStack);
        }

        /**
         * Convenience method to add both error message and full stack trace from a
         * throwable.
         * 
         * @param exception the exception to extract error information from
         * @return this builder for method chaining
         */
        public EventBuilder withException(@NotNull final Throwable exception) {
            // A null message becomes "", so errorMessage is always set.
            final String message = exception.getMessage();
            withProperty("errorMessage", message != null ? message : "");

            // Follows the layout of printStackTrace, but never shortens repeated frames and leaves
            // out suppressed exceptions.
            final StringBuilder stackTrace = new StringBuilder();

            // Add the main exception type and message
            stackTrace.append(exception.toString());

            // Add stack trace elements
            for (final StackTraceElement element : exception.getStackTrace()) {
                stackTrace.append("\n\tat ").append(element);
            }

            // Add cause if present
            Throwable cause = exception.getCause();
            while (cause != null) {
                stackTrace.append("\nCaused by: ").append(cause.toString());
                for (final StackTraceElement element : cause.getStackTrace()) {
                    stackTrace.append("\n\tat ").append(element);
                }
                cause = cause.getCause();
            }
            // Replaces any errorStack set earlier on this builder.
            withProperty("errorStack", stackTrace.toString());
            return this;
        }

        /**
         * Send the event to the telemetry server.
         */
        public void track() {
            try {
                // Checked at send time, so a settings change also applies to builders created
                // before it.
                if (!shouldSendTelemetry()) {
                    return;
                }

                // The project session ID goes in first, so a caller property with the same key
                // overrides it.
                final Map<String, String> props = new HashMap<>();
                if (project != null) {
                    props.put("common.projectsessionid", SessionIdUtils.getProjectSessionId(project));
                }
                props.putAll(properties);

                // Empty maps are passed as null rather than as empty maps.
                client.trackEvent(prefixEventName(eventName), props.isEmpty() ? null : props,
                        measurements.isEmpty() ? null : measurements);
            } catch (final Exception e) {
                // Tracking never throws to callers. Failures are logged only at debug level.
                LOG.debug("Failed to send telemetry event: " + eventName, e);
            }
        }
    }

    /**
     * Create a new event builder for tracking an event.
     * 
     * @param eventName the name of the event
     * @return event builder
     */
    public EventBuilder event(@NotNull final String eventName) {
        return new EventBuilder(eventName);
    }

    /**
     * Create a new event builder for tracking an event with project context.
     * 
     * @param eventName the name of the event
     * @param project   the project context
     * @return event builder
     */
    public EventBuilder event(@NotNull final String eventName, @NotNull final Project project) {
        return new EventBuilder(eventName, project);
    }

    /**
     * Reinitialize the telemetry client to pick up proxy setting changes.
     */
    public void updateProxySetting() {
        try {
            // A failure is only logged, and the service keeps its current client.
            client.reinitialize();
        } catch (final Exception e) {
            LOG.debug("Failed to reinitialize telemetry client with new proxy settings", e);
        }
    }

    @Override
    public void dispose() {
        try {
            client.dispose();
        } catch (final Exception e) {
            LOG.debug("Failed to dispose telemetry client during disposal", e);
        }
    }
}
