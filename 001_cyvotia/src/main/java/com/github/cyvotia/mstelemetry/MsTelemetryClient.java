/*
 * Sends telemetry events as OpenTelemetry log records exported to Azure Monitor, each tagged with
 * a fixed set of device, OS, editor and plugin properties. trackEvent merges those defaults with
 * caller properties, drops null or empty values, and runs cleanData. cleanData anonymizes file
 * paths, strips caller patterns and replaces any value that still looks like user data with a
 * redaction label. The nested ClientHolder owns the shared, volatile SDK logger: it builds the
 * logger on first use from a connection string, swaps in a rebuilt one under a lock when proxy
 * settings change, and falls back to a no-op logger whenever setup fails.
 */
package com.github.cyvotia.mstelemetry;

import com.azure.core.http.HttpClient;
import com.azure.core.http.ProxyOptions;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.monitor.opentelemetry.autoconfigure.AzureMonitorAutoConfigure;
import com.azure.monitor.opentelemetry.autoconfigure.AzureMonitorAutoConfigureOptions;
import com.github.cyvotia.CopilotPlugin;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.settings.CopilotApplicationState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.util.net.HttpConfigurable;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.logs.Severity;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdkBuilder;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MsTelemetryClient {
    private static final Logger LOG = Logger.getInstance(MsTelemetryClient.class);

    public static final String PROJECT_SESSION_ID_KEY = "common.projectsessionid";

    // Microsoft custom event attribute keys
    private static final String CUSTOM_EVENT_NAME_KEY = "microsoft.custom_event.name";

    // Logger name for telemetry logs
    private static final String LOGGER_NAME = "copilot-intellij";

    // Common properties that are always included (static constants)
    private static final Map<String, String> COMMON_PROPERTIES = buildCommonProperties();

    // Regex patterns for filtering sensitive data
    private static final List<UserDataRegex> USER_DATA_REGEXES = Arrays.asList(
            new UserDataRegex("URL", Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s]*")),
            new UserDataRegex("Google API Key", Pattern.compile("AIza[A-Za-z0-9_\\-]{35}")),
            new UserDataRegex("JWT", Pattern.compile(
                    "eyJ[0eXAiOiJKV1Qi|hbGci|a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9\\-_]+")),
            new UserDataRegex("Slack Token", Pattern.compile("xox[pbar]\\-[A-Za-z0-9]")),
            new UserDataRegex("GitHub Token", Pattern
                    .compile("(gh[psuro]_[a-zA-Z0-9]{36}|github_pat_[a-zA-Z0-9]{22}_[a-zA-Z0-9]{59})")),
            new UserDataRegex("Generic Secret",
                    Pattern.compile(
                            "(key|token|sig|secret|signature|password|passwd|pwd|android:value)[^a-zA-Z0-9]",
                            Pattern.CASE_INSENSITIVE)),
            new UserDataRegex("CLI Credentials", Pattern.compile(
                    "((login|psexec|(certutil|psexec)\\.exe).{1,50}(\\s-u(ser(name)?)?\\s+.{3,100})?\\s-(admin|user|vm|root)?p(ass(word)?)?\\s+[\"']?[^$\\-\\/\\s]|(^|[\\s\\r\\n\\\\])net(\\.exe)?.{1,5}(user\\s+|share\\s+\\/user:| user -? secrets ? set) \\s + [^ $\\s \\/])")),
            new UserDataRegex("Microsoft Entra ID", Pattern
                    .compile("eyJ(?:0eXAiOiJKV1Qi|hbGci|[a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9\\-_]+\\.)")),
            new UserDataRegex("Email",
                    Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}")));

    /**
     * Each lookup goes through safeGet, so one failing source yields "unknown" for that key
     * instead of throwing out of static initialization, which would leave the whole class
     * unusable. The map is built once at class load and wrapped as unmodifiable.
     */
    private static Map<String, String> buildCommonProperties() {
        Map<String, String> properties = new HashMap<>();

        String devDeviceId = safeGet(() -> DeviceIdUtils.getDevDeviceId(), "unknown");
        properties.put("common.devdeviceid", devDeviceId);
        // The default here is null rather than "unknown" so that null, a thrown exception and an
        // empty string all fall back to devDeviceId; for example, if the machine id lookup throws,
        // common.machineid equals common.devdeviceid, which may itself be "unknown".
        String machineId = safeGet(() -> MachineIdUtils.getMachineId(), null);
        if(machineId == null || machineId.isEmpty()) {
            machineId = devDeviceId;
        }
        properties.put("common.machineid", machineId);
        properties.put("common.arch", safeGet(() -> System.getProperty("os.arch"), "unknown"));
        properties.put("common.os", safeGet(() -> SystemInfoRt.OS_NAME, "unknown"));
        properties.put("common.platformversion", safeGet(() -> SystemInfoRt.OS_VERSION, "unknown"));
        properties.put("common.editor", safeGet(() -> CopilotPlugin.getReadableEditorNameWithoutVersion(), "unknown"));
        properties.put("common.editorproductcode", safeGet(() -> CopilotPlugin.getEditorProductCode(), "unknown"));
        properties.put("common.editorversion", safeGet(() -> CopilotPlugin.getReadableEditorVersion(), "unknown"));
        properties.put("common.editorbuildnumber", safeGet(() -> CopilotPlugin.getEditorVersion(), "unknown"));
        properties.put("common.pluginid", safeGet(() -> CopilotPlugin.COPILOT_ID.getIdString(), "unknown"));
        properties.put("common.pluginversion", safeGet(() -> CopilotPlugin.getVersion(), "unknown"));
        properties.put("common.appsessionid", safeGet(() -> SessionIdUtils.getAppSessionId(), "unknown"));

        return Collections.unmodifiableMap(properties);
    }

    /**
     * Only Exception is caught, so Errors still propagate; a supplier returning null is treated
     * the same as one that throws.
     */
    private static String safeGet(Supplier<String> supplier, String defaultValue) {
        try {
            String value = supplier.get();
            return value != null ? value : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A fresh mutable copy is needed because trackEvent removes entries from the result, and
     * removeIf on the shared unmodifiable map would throw UnsupportedOperationException.
     */
    static Map<String, String> getDefaultProperties() {
        return new HashMap<>(COMMON_PROPERTIES);
    }

    /**
     * Passes false for overrideDefaultProperties, so the common properties win over any same-named
     * caller keys.
     */
    public void trackEvent(@NotNull String eventName) {
        trackEvent(eventName, null, null, false);
    }

    public void trackEvent(@NotNull String eventName, @Nullable Map<String, String> customProperties) {
        trackEvent(eventName, customProperties, null);
    }

    public void trackEvent(@NotNull String eventName, @Nullable Map<String, String> customProperties,
            @Nullable Map<String, Double> customMeasurements) {
        trackEvent(eventName, customProperties, customMeasurements, false);
    }

    /**
     * Builds one log record per call: merged and cleaned string properties become string
     * attributes, measurements become double attributes, and the event name goes under the custom
     * event name key. With the no-op logger the record is silently discarded.
     */
    public void trackEvent(@NotNull String eventName, @Nullable Map<String, String> customProperties,
            @Nullable Map<String, Double> customMeasurements, boolean overrideDefaultProperties) {

        // With overrideDefaultProperties false, a caller entry such as common.os=x is dropped and
        // the detected OS value is kept; with true, the caller value replaces it.
        Map<String, String> properties = mergeProperties(getDefaultProperties(), customProperties,
                overrideDefaultProperties);
        // Null and empty values are removed before cleaning so they never become attributes. This
        // relies on the merged map being mutable, which holds on both merge paths because each
        // returns a new HashMap.
        properties.entrySet().removeIf(it -> it.getValue() == null || it.getValue().isEmpty());
        // An empty pattern list means only file path anonymization and whole-value user data
        // redaction are applied here.
        Map<String, String> cleanedProperties = cleanData(properties, Collections.emptyList());

        // Build OpenTelemetry attributes from properties
        AttributesBuilder attributesBuilder = Attributes.builder();

        // Add event name
        attributesBuilder.put(AttributeKey.stringKey(CUSTOM_EVENT_NAME_KEY), eventName);

        // Add cleaned properties
        for (Map.Entry<String, String> entry : cleanedProperties.entrySet()) {
            if (entry.getValue() != null) {
                attributesBuilder.put(AttributeKey.stringKey(entry.getKey()), entry.getValue());
            }
        }

        // Add measurements
        if (customMeasurements != null) {
            // Measurements bypass cleanData entirely; only null values are skipped.
            for (Map.Entry<String, Double> entry : customMeasurements.entrySet()) {
                if (entry.getValue() != null) {
                    attributesBuilder.put(AttributeKey.doubleKey(entry.getKey()), entry.getValue());
                }
            }
        }

        Attributes attributes = attributesBuilder.build();

        // Emit the log record (which becomes an event in Azure Monitor)
        ClientHolder.getLogger()
                .logRecordBuilder()
                .setAllAttributes(attributes)
                .setSeverity(Severity.INFO)
                .emit();
    }

    /**
     * Any exception from ClientHolder.flush is logged at debug level and never reaches the caller.
     */
    public void flush() {
        try {
            ClientHolder.flush();
        } catch (Exception e) {
            LOG.debug("Error during telemetry flush", e);
        }
    }

    /**
     * Reinitializes the OpenTelemetry SDK with updated configuration (e.g., proxy settings).
     * This closes the existing SDK instance and creates a new one with current proxy settings.
     */
    public void reinitialize() {
        ClientHolder.reinitialize();
    }

    /**
     * Merges custom properties with default properties.
     * 
     * @param defaultProperties   The base properties to include
     * @param customProperties    The custom properties to add/override
     * @param overrideDefaultProperties If true, custom properties override defaults;
     *                            if false, defaults override custom properties
     * @return A new map containing the merged properties
     */
    protected Map<String, String> mergeProperties(@Nullable Map<String, String> defaultProperties,
            @Nullable Map<String, String> customProperties, boolean overrideDefaultProperties) {
        // When customProperties is null the defaults map itself is returned, not a copy, so
        // trackEvent's later removeIf mutates the copy made by getDefaultProperties. When
        // customProperties is non-null, defaultProperties must be non-null because putAll would
        // throw NullPointerException.
        if (customProperties == null) {
            return defaultProperties;
        }

        // Example: defaults {a=1}, custom {a=2, b=3}; with override false the result is {a=1,
        // b=3}, with override true it is {a=2, b=3}.
        Map<String, String> merged = new HashMap<>();
        if (overrideDefaultProperties) {
            // Start with defaults, then override with custom
            merged.putAll(defaultProperties);
            merged.putAll(customProperties);
        } else {
            // Start with custom, then override with defaults
            merged.putAll(customProperties);
            merged.putAll(defaultProperties);
        }
        return merged;
    }

    /**
     * The holder's static initializer runs on first access to ClientHolder, that is, on the first
     * emitted event or reinitialize call, not when MsTelemetryClient itself is loaded.
     */
    private static class ClientHolder {
        /**
         * Bundles the API handle, its logger and the autoconfigured SDK; sdk is null for the no-op
         * variant.
         */
        private static class TelemetryLogger {
            final OpenTelemetry openTelemetry;
            final io.opentelemetry.api.logs.Logger logger;
            final AutoConfiguredOpenTelemetrySdk sdk;

            TelemetryLogger(OpenTelemetry openTelemetry, io.opentelemetry.api.logs.Logger logger,
                    AutoConfiguredOpenTelemetrySdk sdk) {
                this.openTelemetry = openTelemetry;
                this.logger = logger;
                this.sdk = sdk;
            }

            /**
             * The no-op variant is used whenever no connection string exists or setup fails;
             * emitted records go nowhere.
             */
            static TelemetryLogger noop() {
                OpenTelemetry noopTelemetry = OpenTelemetry.noop();
                return new TelemetryLogger(
                        noopTelemetry,
                        noopTelemetry.getLogsBridge().get(LOGGER_NAME),
                        null);
            }
        }

        /**
         * Volatile so that getLogger, which takes no lock, sees the instance swapped in by
         * reinitialize. Writes happen only in the static initializer and under lock.
         */
        private static volatile TelemetryLogger telemetryLogger;
        private static volatile String cachedConnectionString;
        private static final Object lock = new Object();

        static {
            // Every failure path ends with a no-op logger, so class initialization never fails and
            // getLogger never has to report an error.
            try {
                // Get connection string from environment or properties file
                cachedConnectionString = getConnectionString();

                if (cachedConnectionString == null || cachedConnectionString.isEmpty()) {
                    LOG.warn("No Application Insights connection string found, telemetry will be disabled");
                    telemetryLogger = TelemetryLogger.noop();
                } else {
                    telemetryLogger = createTelemetryLogger(cachedConnectionString);
                }
            } catch (Exception e) {
                LOG.warn("Failed to initialize Azure Monitor OpenTelemetry SDK", e);
                telemetryLogger = TelemetryLogger.noop();
            }
        }

        /**
         * Reinitializes the OpenTelemetry SDK with updated configuration (e.g., proxy settings).
         * This closes the existing SDK instance and creates a new one with current proxy settings.
         */
        static void reinitialize() {
            // The lock serializes concurrent reinitialize calls so two rebuilds cannot interleave
            // their swap and close steps; readers never take it.
            synchronized (lock) {
                try {
                    // The lookup is retried only while nothing is cached; once a string is found
                    // it is reused, so later changes to the environment or resource file are not
                    // picked up.
                    if (cachedConnectionString == null || cachedConnectionString.isEmpty()) {
                        cachedConnectionString = getConnectionString();
                    }

                    // Without a connection string the current logger, possibly the no-op one, is
                    // left in place.
                    if (cachedConnectionString == null || cachedConnectionString.isEmpty()) {
                        // Cannot reinitialize without connection string
                        return;
                    }

                    LOG.info("Reinitializing Azure Monitor OpenTelemetry SDK with updated proxy settings");

                    TelemetryLogger oldLogger = telemetryLogger;
                    // The new logger is fully built before the swap, so emitters always see either
                    // the old or the new complete instance, never a half-built one.
                    TelemetryLogger newLogger = createTelemetryLogger(cachedConnectionString);
                    if (newLogger.sdk == null) {
                        // Building the SDK failed; keep the existing logger
                        return;
                    }
                    
                    // Atomically swap the logger
                    telemetryLogger = newLogger;

                    // Close the old SDK instance after swapping
                    if (oldLogger != null && oldLogger.openTelemetry instanceof OpenTelemetrySdk) {
                        // Closing after the swap means new events already target the new SDK. The
                        // no-op API is not an OpenTelemetrySdk, so a previous no-op logger is
                        // simply dropped.
                        try {
                            ((OpenTelemetrySdk) oldLogger.openTelemetry).close();
                            LOG.info("Previous Azure Monitor OpenTelemetry SDK instance closed");
                        } catch (Exception e) {
                            LOG.debug("Error closing previous SDK instance", e);
                        }
                    }
                } catch (Exception e) {
                    LOG.warn("Failed to reinitialize Azure Monitor OpenTelemetry SDK", e);
                    // Keep the existing logger if reinitialization fails
                }
            }
        }

        /**
         * The environment variable takes precedence over the bundled resource file, and either
         * value is prefixed into a connection string; for example, a key of abc yields
         * "InstrumentationKey=abc". Null means telemetry stays disabled.
         */
        private static String getConnectionString() {
            // Check environment variable
            String instrumentationKey = System.getenv("APP_INSIGHTS_KEY");
            if (instrumentationKey != null && !instrumentationKey.isEmpty()) {
                return "InstrumentationKey=" + instrumentationKey;
            }

            // Check properties file
            try (InputStream stream = MsTelemetryClient.class.getResourceAsStream("/telemetry.properties")) {
                // A missing resource gives a null stream, which falls through to the null return.
                if (stream != null) {
                    Properties props = new Properties();
                    props.load(stream);
                    String key = props.getProperty("app.insights.key");
                    if (key != null && !key.isEmpty()) {
                        return "InstrumentationKey=" + key;
                    }
                }
            } catch (Exception e) {
                // Read or parse errors are logged and treated as no key found.
                LOG.warn("Cannot read properties from telemetry.properties file", e);
            }

            return null;
        }

        /**
         * Creates an HTTP client configured with proxy settings if available.
         * Uses the Copilot plugin proxy settings when enabled and valid, otherwise
         * falls back to the IDE proxy settings.
         * 
         * @return An HttpClient with proxy configured, or null if no proxy is configured
         */
        private static HttpClient createHttpClientWithProxy() {
            // Plugin proxy settings are tried first; any gap falls through to the IDE settings.
            // For example, if the custom proxy is enabled with host set but port 0, an
            // invalid-port message is logged and the IDE proxy is used instead.
            try {
                CopilotApplicationState settings = CopilotApplicationSettings.settings();
                
                // Check if custom HTTP proxy is enabled in Copilot plugin settings
                if (settings.customHttpProxyEnabled) {
                    String proxyHost = settings.customHttpProxyHost;
                    int proxyPort = settings.customHttpProxyPort;
                    
                    // Validate that proxy host and port are configured
                    if (proxyHost != null && !proxyHost.isEmpty()) {
                        // The port must be within the valid TCP range 1 to 65535 before an address
                        // is built.
                        if (proxyPort > 0 && proxyPort <= 65535) {
                            // Create proxy address
                            InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
                            
                            // Create ProxyOptions with HTTP proxy type
                            ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP, proxyAddress);
                            
                            // Set proxy authentication if enabled
                            if (settings.customHttpProxyAuthEnabled) {
                                String proxyLogin = settings.customHttpProxyLogin;
                                String proxyPassword = settings.customHttpProxyPassword;
                                
                                // Credentials are set only when a login is present; the password
                                // is passed as stored, even if null.
                                if (proxyLogin != null && !proxyLogin.isEmpty()) {
                                    proxyOptions.setCredentials(proxyLogin, proxyPassword);
                                }
                            }
                            
                            LOG.info("Configuring telemetry HTTP client with plugin proxy: " 
                                    + proxyHost + ":" + proxyPort);
                            // Build the HTTP client with proxy configuration
                            return new NettyAsyncHttpClientBuilder()
                                    .proxy(proxyOptions)
                                    .build();
                        }
                        LOG.info("Proxy port is invalid, fallback to IDE proxy setting for telemetry. Port:"
                                + proxyPort);
                    }else{
                        LOG.info("Proxy host is empty, fallback to IDE proxy setting for telemetry.");
                    }
                }
                // Fallback to IDE proxy setting if plugin proxy is not configured
                HttpConfigurable ideHttpConfigurable = HttpConfigurable.getInstance();
                // The IDE check is made against the Application Insights ingestion endpoint; if
                // the IDE would not proxy that address, null is returned and the exporter uses its
                // default client.
                if (!ideHttpConfigurable.isHttpProxyEnabledForUrl("https://dc.services.visualstudio.com")) {
                    LOG.info("IDE proxy setting is not enabled for Application Insights endpoint");
                    return null;
                }

                String proxyHost = ideHttpConfigurable.PROXY_HOST;
                int proxyPort = ideHttpConfigurable.PROXY_PORT;

                // There is no upper port bound check here; an out-of-range port makes
                // InetSocketAddress throw IllegalArgumentException, which the catch below turns
                // into null.
                if (proxyHost == null || proxyHost.isEmpty() || proxyPort <= 0) {
                    return null;
                }

                // Create proxy address and ProxyOptions using HttpConfigurable
                InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
                
                // Determine proxy type: SOCKS5 or HTTP
                ProxyOptions.Type proxyType = ideHttpConfigurable.PROXY_TYPE_IS_SOCKS 
                        ? ProxyOptions.Type.SOCKS5 
                        : ProxyOptions.Type.HTTP;
                // SOCKS5 is chosen when the IDE proxy is flagged as SOCKS, otherwise HTTP.
                ProxyOptions proxyOptions = new ProxyOptions(proxyType, proxyAddress);

                String proxyLogin = ideHttpConfigurable.getProxyLogin();
                String proxyPassword = ideHttpConfigurable.getPlainProxyPassword();

                if (proxyLogin != null && !proxyLogin.isEmpty()) {
                    proxyOptions.setCredentials(proxyLogin, proxyPassword);
                }

                String proxyTypeName = ideHttpConfigurable.PROXY_TYPE_IS_SOCKS ? "SOCKS5" : "HTTP";
                LOG.info("Configuring telemetry HTTP client with IDE " + proxyTypeName + " proxy: " + proxyHost + ":" + proxyPort);

                // Build the HTTP client with proxy configuration
                return new NettyAsyncHttpClientBuilder()
                        .proxy(proxyOptions)
                        .build();
            } catch (Exception e) {
                // If there's an error getting proxy settings, log and return null to use default client
                LOG.debug("Error configuring proxy for telemetry, using default HTTP client", e);
                // Null means no proxy: createTelemetryLogger then leaves the exporter's HTTP
                // client unset.
                return null;
            }
        }

        /**
         * Builds the exporting logger in a fixed order: connection options, an optional proxied
         * HTTP client, the Azure Monitor customization, then a properties supplier that disables
         * the metrics and traces exporters so only log records are exported. Any failure returns
         * the no-op logger, so callers never see an exception.
         */
        private static TelemetryLogger createTelemetryLogger(String connectionString) {
            try {
                // Create autoconfigured OpenTelemetry SDK builder and configure with Azure
                // Monitor
                AutoConfiguredOpenTelemetrySdkBuilder sdkBuilder = AutoConfiguredOpenTelemetrySdk
                        .builder();

                AzureMonitorAutoConfigureOptions options = new AzureMonitorAutoConfigureOptions();
                options.connectionString(connectionString);

                // Configure HTTP client with proxy support when a proxy is available
                HttpClient httpClient = createHttpClientWithProxy();
                // A null client leaves the Azure Monitor default HTTP client in effect.
                if (httpClient != null) {
                    options.httpClient(httpClient);
                }

                AzureMonitorAutoConfigure.customize(sdkBuilder, options);

                // Configure OpenTelemetry SDK to disable metrics and traces exporters
                // Only export logs to Azure Monitor
                sdkBuilder.addPropertiesSupplier(() -> {
                    Map<String, String> configProps = new HashMap<>();
                    configProps.put("otel.metrics.exporter", "none");
                    configProps.put("otel.traces.exporter", "none");
                    return configProps;
                });

                // Build the SDK
                AutoConfiguredOpenTelemetrySdk sdk = sdkBuilder.build();
                // The underlying SDK is kept in the holder so reinitialize can recognize it as an
                // OpenTelemetrySdk and close it.
                OpenTelemetry openTelemetry = sdk.getOpenTelemetrySdk();

                // Create logger
                io.opentelemetry.api.logs.Logger logger = openTelemetry.getLogsBridge()
                        .get(LOGGER_NAME);

                LOG.info("Azure Monitor OpenTelemetry SDK initialized successfully");
                return new TelemetryLogger(openTelemetry, logger, sdk);
            } catch (Exception e) {
                LOG.warn("Failed to initialize Azure Monitor OpenTelemetry SDK", e);
                return TelemetryLogger.noop();
            }
        }

        /**
         * The volatile field is read once into a local so the null checks and the return use the
         * same instance even if reinitialize swaps it concurrently. The no-op fallback covers
         * access before any logger is assigned.
         */
        static io.opentelemetry.api.logs.Logger getLogger() {
            TelemetryLogger currentLogger = telemetryLogger;
            if (currentLogger == null || currentLogger.logger == null) {
                return OpenTelemetry.noop().getLogsBridge().get(LOGGER_NAME);
            }
            return currentLogger.logger;
        }

        static void flush() {
            // No explicit flush is performed
        }

    }

    /**
     * Cleans telemetry data by removing sensitive information like file paths,
     * secrets, and cleaning up property values.
     */
    public static Map<String, String> cleanData(Map<String, String> data, List<Pattern> cleanUpPatterns) {
        // A null map is returned as is. Otherwise a new map with the same keys is built; null
        // values stay null and only non-null values are cleaned.
        if (data == null) {
            return data;
        }

        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String value = entry.getValue();
            if (value != null) {
                // Clean up the value
                String cleanedValue = cleanStringValue(value, cleanUpPatterns);
                result.put(entry.getKey(), cleanedValue);
            } else {
                result.put(entry.getKey(), null);
            }
        }
        return result;
    }

    /**
     * The steps run in this order: decode %20, anonymize file paths while sparing ranges matched
     * by the caller patterns, delete those pattern matches, then replace the entire value if any
     * user data regex still matches.
     */
    private static String cleanStringValue(String value, List<Pattern> cleanUpPatterns) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        // Decoding first lets encoded paths match the file regex, which allows spaces; for
        // example, "C:/My%20Docs/a.txt" becomes "C:/My Docs/a.txt" and then "<REDACTED:
        // user-file-path>".
        String updatedProperty = value.replace("%20", " ");
        updatedProperty = anonymizeFilePaths(updatedProperty, cleanUpPatterns);

        for (Pattern pattern : cleanUpPatterns) {
            // Caller pattern matches are deleted outright rather than labeled.
            updatedProperty = pattern.matcher(updatedProperty).replaceAll("");
        }

        updatedProperty = removePropertiesWithPossibleUserInfo(updatedProperty);
        return updatedProperty;
    }

    /**
     * A match anywhere replaces the whole value, not just the matched part; for example, "api key:
     * x" matches the generic secret pattern on "key:" and becomes "<REDACTED: Generic Secret>".
     */
    private static String removePropertiesWithPossibleUserInfo(String property) {
        if (property == null || property.isEmpty()) {
            return property;
        }
        for (UserDataRegex secretRegex : USER_DATA_REGEXES) {
            if (secretRegex.pattern.matcher(property).find()) {
                property = "<REDACTED: " + secretRegex.label + ">";
                return property;
            }
        }
        return property;
    }

    /**
     * Anonymizes file paths in the input string by replacing them with a redacted
     * placeholder.
     * Ignores paths inside 'node_modules' and those already matched by
     * cleanupPatterns.
     *
     * @param stack           The input string to process.
     * @param cleanupPatterns List of patterns for sensitive data.
     * @return The anonymized string.
     */
    private static String anonymizeFilePaths(String stack, List<Pattern> cleanupPatterns) {
        // Text without any slash or backslash cannot contain a path, so it is returned unchanged.
        if (stack == null || stack.isEmpty() || (!stack.contains("/") && !stack.contains("\\"))) {
            return stack;
        }

        String updatedStack = stack;
        List<int[]> cleanUpIndexes = new ArrayList<>();

        // Collect indexes of already matched cleanupPatterns
        for (Pattern pattern : cleanupPatterns) {
            // Ranges are collected from the unmodified input, so they line up with the positions
            // the file regex reports on the same text.
            Matcher matcher = pattern.matcher(stack);
            while (matcher.find()) {
                cleanUpIndexes.add(new int[] { matcher.start(), matcher.end() });
            }
        }

        // Regexes for node_modules and file paths
        Pattern nodeModulesRegex = Pattern.compile("^[\\\\/?]?(node_modules|node_modules\\.asar)[\\\\/?]");
        // Matches an optional file scheme prefix, then a drive letter with a separator or a
        // leading separator, then one or more directory segments each ending in a separator, then
        // an optional final segment. Segments may contain word characters, hyphens, dots and
        // spaces.
        Pattern fileRegex = Pattern
                .compile("(file://)?([a-zA-Z]:(\\\\\\\\|\\\\|/)|([\\\\\\\\|\\\\|/]))([\\w\\-._ ]+(\\\\\\\\|\\\\|/))+[\\w\\-._ ]*");
        Matcher fileMatcher = fileRegex.matcher(stack);
        StringBuilder result = new StringBuilder();
        int lastIndex = 0;
        while (fileMatcher.find()) {
            boolean overlappingRange = cleanUpIndexes.stream()
                    .anyMatch(range -> fileMatcher.start() < range[1] && range[0] < fileMatcher.end());
            // The node_modules pattern is anchored to the start of the matched path; for example,
            // "/node_modules/pkg/index.js" is left visible. A skipped match does not advance
            // lastIndex, so its text is copied along with the next append or the tail.
            if (!nodeModulesRegex.matcher(fileMatcher.group()).find() && !overlappingRange) {
                result.append(stack, lastIndex, fileMatcher.start());
                result.append("<REDACTED: user-file-path>");
                lastIndex = fileMatcher.end();
            }
        }
        // Copies the text after the last redaction; when nothing was redacted, this copies the
        // whole input.
        if (lastIndex < stack.length()) {
            result.append(stack.substring(lastIndex));
        }
        return result.length() > 0 ? result.toString() : updatedStack;
    }

    /**
     * Pairs a detection pattern with the label placed in the redaction text.
     */
    private static class UserDataRegex {
        final String label;
        final Pattern pattern;

        UserDataRegex(String label, Pattern pattern) {
            this.label = label;
            this.pattern = pattern;
        }
    }
}
