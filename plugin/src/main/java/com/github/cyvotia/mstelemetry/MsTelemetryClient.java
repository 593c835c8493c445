package com.github.cyvotia.mstelemetry;

import com.azure.core.http.HttpClient;
import com.azure.core.http.ProxyOptions;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.monitor.opentelemetry.autoconfigure.AzureMonitorAutoConfigure;
import com.azure.monitor.opentelemetry.autoconfigure.AzureMonitorAutoConfigureOptions;
import com.github.cyvotia.CopilotPlugin;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.github.cyvotia.settings.CopilotApplicationState;
import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.util.net.JdkProxyProvider;
import com.intellij.util.net.ProxyConfiguration;
import com.intellij.util.net.ProxyCredentialStore;
import com.intellij.util.net.ProxySettings;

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
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Telemetry client for sending events to Microsoft / Application Insights using
 * the Azure Monitor OpenTelemetry SDK.
 *
 * Uses the OpenTelemetry Logs API to emit telemetry events. Callers can
 * override the common properties as needed.
 */
public class MsTelemetryClient implements Disposable {
    private static final Logger LOG = Logger.getInstance(MsTelemetryClient.class);
    public static final String PROJECT_SESSION_ID_KEY = "common.projectsessionid";
    /**
     * Attribute key holding the event name of emitted telemetry log records.
     */
    private static final String CUSTOM_EVENT_NAME_KEY = "microsoft.custom_event.name";

    /**
     * Logger name for the OpenTelemetry logs bridge.
     */
    private static final String LOGGER_NAME = "copilot-intellij";

    /**
     * Built once at class load, so these values stay fixed for the life of the JVM.
     */
    private static final Map<String, String> COMMON_PROPERTIES = buildCommonProperties();

    /**
     * Every lookup goes through safeGet, so a failing source yields "unknown" instead of failing
     * class initialization.
     */
    private static Map<String, String> buildCommonProperties() {
        final Map<String, String> properties = new HashMap<>();

        final String devDeviceId = safeGet(DeviceIdUtils::getDevDeviceId, "unknown");
        properties.put("common.devdeviceid", devDeviceId);

        // A null default lets a failed or empty machine id fall back to the device id. If that
        // also failed, the value is "unknown".
        String machineId = safeGet(MachineIdUtils::getMachineId, null);
        if (machineId == null || machineId.isEmpty()) {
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
        properties.put("common.appsessionid", safeGet(SessionIdUtils::getAppSessionId, "unknown"));

        return Collections.unmodifiableMap(properties);
    }

    /**
     * Safely gets a property value, returning a default value if the supplier
     * throws or returns null.
     *
     * @param supplier the property supplier to call
     * @param defaultValue the value to return if an exception occurs
     */
    private static String safeGet(Supplier<String> supplier, String defaultValue) {
        // Only Exception is caught; Errors still propagate.
        try {
            String value = supplier.get();
            return (value != null) ? value : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A fresh mutable copy is returned because trackEvent calls removeIf on the merged map.
     * mergeProperties returns this map itself when there are no custom properties, and removeIf on
     * the unmodifiable COMMON_PROPERTIES would throw UnsupportedOperationException.
     */
    static Map<String, String> getDefaultProperties() {
        return new HashMap<>(COMMON_PROPERTIES);
    }

    /**
     * Track an event without additional properties.
     *
     * @param eventName Name of the event to track
     */
    public void trackEvent(@NotNull String eventName) {
        // Passing false lets default properties win over custom ones with the same key.
        trackEvent(eventName, null, null, false);
    }

    /**
     * Track an event with optional properties.
     *
     * @param eventName Name of the event to track
     * @param customProperties Custom properties to include in the event
     *            (optional)
     */
    public void trackEvent(@NotNull String eventName, @Nullable Map<String, String> customProperties) {
        trackEvent(eventName, customProperties, null);
    }

    /**
     * Track an event with optional properties and measurements using the
     * OpenTelemetry Logs API.
     *
     * @param eventName Name of the event to track
     * @param customProperties Custom properties to include in the event
     *            (optional)
     * @param customMeasurements Numeric measurements to include (optional)
     */
    public void trackEvent(@NotNull String eventName, @Nullable Map<String, String> customProperties,
                           @Nullable Map<String, Double> customMeasurements) {
        trackEvent(eventName, customProperties, customMeasurements, false);
    }

    /**
     * Track an event with optional properties and measurements, controlling
     * whether custom properties override default properties.
     *
     * @param eventName the name of the event to track
     * @param customProperties custom properties to include with the event
     *            (optional)
     * @param customMeasurements custom measurements to include with the event
     *            (optional)
     * @param overrideDefaultProperties whether custom properties should override
     *            default properties
     */
    public void trackEvent(@NotNull String eventName, @Nullable Map<String, String> customProperties,
                           @Nullable Map<String, Double> customMeasurements, boolean overrideDefaultProperties) {
        // Merge custom properties with the defaults
        final Map<String, String> properties = mergeProperties(getDefaultProperties(), customProperties,
            overrideDefaultProperties);

        // Filter out null and empty values
        properties.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().isEmpty());

        // Clean the data (remove filesystem paths and possible user data)
        final Map<String, String> cleanedProperties = MsTelemetryClient.cleanData(properties, Collections.emptyList());

        // Build attributes using the OpenTelemetry AttributesBuilder
        final AttributesBuilder attributesBuilder = Attributes.builder();

        // Set custom event name for telemetry identification
        attributesBuilder.put(AttributeKey.stringKey(CUSTOM_EVENT_NAME_KEY), eventName);

        // Add all properties as string attributes
        for (final var entry : cleanedProperties.entrySet()) {
            if (entry.getValue() != null) {
                attributesBuilder.put(AttributeKey.stringKey(entry.getKey()), entry.getValue());
            }
        }

        // Add measurements as double attributes
        if (customMeasurements != null) {
            for (final var entry : customMeasurements.entrySet()) {
                if (entry.getValue() != null) {
                    attributesBuilder.put(AttributeKey.doubleKey(entry.getKey()), entry.getValue());
                }
            }
        }

        final var attributes = attributesBuilder.build();

        // Emit log record using the OpenTelemetry Logs API
        clientHolder.emitLogRecord(attributes);
    }

    /**
     * Cleanup resources on shutdown by closing the OpenTelemetry SDK.
     */
    @Override
    public void dispose() {
        // Failures are only logged so IDE disposal continues.
        try {
            clientHolder.dispose();
        } catch (Exception e) {
            LOG.debug("Error during telemetry dispose", e);
        }
    }

    /**
     * Reinitialize the telemetry client with updated proxy settings. This
     * should be called after the proxy configuration is changed. The old client
     * instance is properly closed to release network resources.
     */
    public void reinitialize() {
        // This does nothing until the first event has initialized the client.
        clientHolder.reinitialize();
    }

    /**
     * Merges custom properties with default properties.
     *
     * @param defaultProperties the default properties
     * @param customProperties custom properties to merge (can be null)
     * @param overrideDefaultProperties whether custom properties should override
     *            defaults
     * @return the merged properties
     */
    protected Map<String, String> mergeProperties(@Nullable Map<String, String> defaultProperties,
                                                  @Nullable Map<String, String> customProperties,
                                                  boolean overrideDefaultProperties) {
        // A null custom map returns the defaults instance itself, not a copy.
        if (customProperties == null)
            return defaultProperties;
        final Map<String, String> merged = new HashMap<>();
        // putAll lets later entries win. With default common.os="Linux" and custom common.os="X",
        // override true gives "X" and false keeps "Linux".
        if (overrideDefaultProperties) {
            merged.putAll(defaultProperties);
            merged.putAll(customProperties);
        } else {
            merged.putAll(customProperties);
            merged.putAll(defaultProperties);
        }
        return merged;
    }

    /**
     * Emits share the read lock and can run concurrently. Swapping or closing the SDK takes the
     * write lock, so an SDK is never closed while a record is being emitted through it.
     */
    private static class ClientHolder implements Disposable {
        /**
         * Holder for the telemetry logger and OpenTelemetry instance.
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
        }

        private volatile MsTelemetryClient.ClientHolder.TelemetryLogger telemetryLogger;
        /**
         * Kept so reinitialize can rebuild the SDK without reading the key again.
         */
        private volatile String cachedConnectionString;

        /**
         * The sdk field is null and the instance is not an OpenTelemetrySdk, so the close paths in
         * reinitialize and dispose skip it.
         */
        private MsTelemetryClient.ClientHolder.TelemetryLogger createNoopLogger() {
            OpenTelemetry noopTelemetry = OpenTelemetry.noop();
            return new MsTelemetryClient.ClientHolder.TelemetryLogger(noopTelemetry,
                noopTelemetry.getLogsBridge().get(LOGGER_NAME), null);
        }

        /**
         * Volatile is required for the unlocked fast-path check in ensureInitialized. A thread
         * that sees true must also see the telemetryLogger written before it. The flag is set on
         * every path, including failure, so a failed start is never retried by emits.
         */
        private volatile boolean initialized = false;
        /**
         * Set once by dispose; reinitialize then leaves the no-op logger in place.
         */
        private volatile boolean disposed = false;
        private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

        ClientHolder() {
            // Do not initialize the heavy HTTP/telemetry client here.
            // Lazy initialization is performed by ensureInitialized() on first use.
        }

        private void ensureInitialized() {
            if (initialized)
                return;
            rwLock.writeLock().lock();
            try {
                if (initialized)
                    return;
                // Any failure installs a no-op logger so tracking calls never throw.
                try {
                    cachedConnectionString = getConnectionString();
                    // A missing key yields a no-op logger, and every event is then dropped.
                    if (cachedConnectionString != null && !cachedConnectionString.isEmpty()) {
                        telemetryLogger = createTelemetryLogger(cachedConnectionString);
                    } else {
                        LOG.warn("No Application Insights connection string found, telemetry will be disabled");
                        telemetryLogger = createNoopLogger();
                    }
                } catch (Exception e) {
                    LOG.warn("Failed to initialize Azure Monitor OpenTelemetry SDK", e);
                    telemetryLogger = createNoopLogger();
                }
                initialized = true;
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        /**
         * The new logger is created before the old SDK is closed, all under the write lock. Emits
         * blocked during the swap resume on the new logger and never see the closed one.
         */
        void reinitialize() {
            rwLock.writeLock().lock();
            try {
                if (!initialized || disposed) {
                    // Not initialized yet or already disposed — nothing to reinitialize.
                    return;
                }

                // Read the connection string if it was not found before
                if (cachedConnectionString == null || cachedConnectionString.isEmpty()) {
                    // The key is only looked up again when none was found before. A key found once
                    // is kept even if the environment or resource changes later.
                    cachedConnectionString = getConnectionString();
                }

                // If there is still no key, the current logger, a no-op one in that case, is left
                // in place.
                if (cachedConnectionString != null && !cachedConnectionString.isEmpty()) {
                    LOG.info("Reinitializing Azure Monitor OpenTelemetry SDK with updated proxy settings");
                    // Capture old telemetry logger for cleanup
                    MsTelemetryClient.ClientHolder.TelemetryLogger oldLogger = telemetryLogger;
                    // Create new telemetry logger with updated proxy settings
                    MsTelemetryClient.ClientHolder.TelemetryLogger newLogger = createTelemetryLogger(
                        cachedConnectionString);
                    if (newLogger.sdk == null) {
                        // Building the SDK failed; keep the existing logger
                        return;
                    }
                    telemetryLogger = newLogger;

                    // Close the old SDK instance to release network resources
                    if (oldLogger != null && oldLogger.openTelemetry instanceof OpenTelemetrySdk) {
                        try {
                            ((OpenTelemetrySdk) oldLogger.openTelemetry).close();
                            LOG.info("Previous Azure Monitor OpenTelemetry SDK instance closed");
                        } catch (Exception e) {
                            LOG.debug("Error closing previous SDK instance", e);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.warn("Failed to reinitialize Azure Monitor OpenTelemetry SDK", e);
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        /**
         * The environment variable takes precedence over the bundled resource. Either value is
         * wrapped the same way, for example "abc" gives "InstrumentationKey=abc". Null means
         * telemetry stays disabled.
         */
        private String getConnectionString() {
            // 1. Check environment variable
            String instrumentationKey = System.getenv("APP_INSIGHTS_KEY");
            if (instrumentationKey != null && !instrumentationKey.isEmpty()) {
                return "InstrumentationKey=" + instrumentationKey;
            }

            // 2. Fallback to properties file
            try (final InputStream stream = MsTelemetryClient.class.getResourceAsStream("/telemetry.properties")) {
                if (stream != null) {
                    final Properties props = new Properties();
                    props.load(stream);
                    final String key = props.getProperty("app.insights.key");
                    if (key != null && !key.isEmpty()) {
                        return "InstrumentationKey=" + key;
                    }
                }
            } catch (Exception e) {
                // A read failure is only logged; the method then returns null.
                LOG.warn("Cannot read properties from telemetry.properties file", e);
            }

            return null;
        }

        /**
         * Creates an Azure Monitor OpenTelemetry SDK instance with automatic
         * configuration.
         *
         * @param connectionString the Application Insights connection string
         * @return TelemetryLogger with initialized OpenTelemetry SDK and Logger
         */
        private MsTelemetryClient.ClientHolder.TelemetryLogger createTelemetryLogger(String connectionString) {
            // Any failure yields a no-op logger instead of an exception, so a bad configuration
            // silently disables telemetry.
            try {
                // Build the OpenTelemetry SDK with Azure Monitor autoconfiguration.
                // The builder uses the connection string to configure the Azure Monitor exporter.
                AutoConfiguredOpenTelemetrySdkBuilder sdkBuilder = AutoConfiguredOpenTelemetrySdk.builder();

                // Configure Azure Monitor with autoconfiguration support
                AzureMonitorAutoConfigureOptions options = new AzureMonitorAutoConfigureOptions();
                options.connectionString(connectionString);

                // Create an HTTP client that respects IDE proxy settings.
                HttpClient httpClient = createHttpClientWithProxy();
                // Null leaves the SDK on its built-in client with a direct connection.
                if (httpClient != null) {
                    options.httpClient(httpClient);
                }

                // The Azure Monitor exporter is attached to the builder here, before build()
                // below.
                AzureMonitorAutoConfigure.customize(sdkBuilder, options);

                // Disable the metrics and traces exporters
                sdkBuilder.addPropertiesSupplier(() -> {
                    Map<String, String> configProps = new HashMap<>();
                    configProps.put("otel.metrics.exporter", "none");
                    configProps.put("otel.traces.exporter", "none");
                    return configProps;
                });

                AutoConfiguredOpenTelemetrySdk sdk = sdkBuilder.build();
                OpenTelemetry openTelemetry = sdk.getOpenTelemetrySdk();

                // Get the logger from the LoggerBridge for emitting log records
                // that are forwarded to Application Insights
                io.opentelemetry.api.logs.Logger logger = openTelemetry.getLogsBridge().get(LOGGER_NAME);

                LOG.info("Azure Monitor OpenTelemetry SDK initialized successfully");

                return new MsTelemetryClient.ClientHolder.TelemetryLogger(openTelemetry, logger, sdk);
            } catch (Exception e) {
                LOG.warn("Failed to initialize Azure Monitor OpenTelemetry SDK", e);
                return createNoopLogger();
            }
        }

        /**
         * This host is used only to decide which proxy applies, through exception matching and PAC
         * lookup. It is not passed to the exporter.
         */
        private static final String TARGET_HOST = "dc.services.visualstudio.com";

        /**
         * Creates an HttpClient configured with proxy settings, in this order:
         * <ol>
         *   <li>Plugin-specific proxy settings (highest priority)</li>
         *   <li>IDE manual proxy configuration (STATIC_CONFIGURATION)</li>
         *   <li>IDE auto-detect / PAC proxy configuration</li>
         *   <li>No proxy (direct connection)</li>
         * </ol>
         *
         * <p>Returns {@code null} to let the SDK use its built-in default client
         * (no proxy) when proxy settings are not configured.</p>
         *
         * @return a configured HttpClient with proxy settings, or null if no proxy needed
         */
        private HttpClient createHttpClientWithProxy() {
            // Any exception here falls back to null, the SDK default client, so proxy problems
            // never prevent SDK creation.
            try {
                CopilotApplicationState settings = CopilotApplicationSettings.settings();

                // 1. Plugin-specific proxy settings (highest priority)
                if (settings.customHttpProxyEnabled) {
                    String proxyHost = settings.customHttpProxyHost;
                    int proxyPort = settings.customHttpProxyPort;

                    // An invalid plugin proxy falls through to the IDE settings instead of
                    // disabling the proxy. The range check also keeps out ports that
                    // InetSocketAddress rejects.
                    if (!proxyHost.isEmpty() && proxyPort > 0 && proxyPort <= 65535) {
                        return createPluginProxyHttpClient(settings);
                    }
                    LOG.debug("Proxy host or port is invalid, fallback to IDE proxy setting for Application Insights endpoint.");
                }

                // 2/3. IDE proxy configuration
                ProxyConfiguration proxyConfig = ProxySettings.getInstance().getProxyConfiguration();

                // 2. IDE manual proxy (STATIC_CONFIGURATION)
                if (proxyConfig instanceof ProxyConfiguration.StaticProxyConfiguration) {
                    return createIdeStaticProxyHttpClient((ProxyConfiguration.StaticProxyConfiguration) proxyConfig);
                }

                // 3. IDE auto-detect / PAC proxy
                if (proxyConfig instanceof ProxyConfiguration.AutoDetectProxy
                    || proxyConfig instanceof ProxyConfiguration.ProxyAutoConfiguration) {
                    return createIdeAutoProxyHttpClient();
                }

                // 4. No proxy (NO_PROXY) - use direct connection
                LOG.debug("Unsupported IDE proxy configuration type: " + proxyConfig.getClass().getName());

            } catch (Exception e) {
                LOG.debug("Error configuring proxy for Application Insights endpoint, using default HTTP client", e);
            }
            // Returning null makes the SDK use its default HTTP client
            return null;
        }

        /**
         * Creates an HttpClient using the plugin's own proxy settings.
         */
        private HttpClient createPluginProxyHttpClient(CopilotApplicationState settings) {
            String proxyHost = settings.customHttpProxyHost;
            int proxyPort = settings.customHttpProxyPort;

            InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
            ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP, proxyAddress);

            // Credentials are set only when auth is enabled and the login is non-empty. An empty
            // password is still passed on.
            if (settings.customHttpProxyAuthEnabled) {
                String proxyLogin = settings.customHttpProxyLogin;
                String proxyPassword = settings.customHttpProxyPassword;
                if (!proxyLogin.isEmpty()) {
                    proxyOptions.setCredentials(proxyLogin, proxyPassword);
                }
            }

            LOG.debug("Plugin proxy: configure Application Insights HTTP client with plugin proxy: " + proxyHost + ":" + proxyPort);
            // Each SDK build creates its own Netty client.
            return new NettyAsyncHttpClientBuilder().proxy(proxyOptions).build();
        }

        /**
         * Creates an HttpClient using IDE manual proxy settings
         * (STATIC_CONFIGURATION). Considers IDE proxy exceptions for the
         * Application Insights endpoint and retrieves credentials from the IDE
         * {@link ProxyCredentialStore}.
         */
        private HttpClient createIdeStaticProxyHttpClient(ProxyConfiguration.StaticProxyConfiguration staticProxy) {
            // Exceptions are checked before host and port, so an excluded endpoint always connects
            // directly, even with an invalid proxy entry.
            String exceptions = staticProxy.getExceptions();
            if (exceptions != null && !exceptions.isEmpty()) {
                Predicate<String> exceptionsMatcher = ProxyConfiguration.buildProxyExceptionsMatcher(exceptions);
                if (exceptionsMatcher.test(TARGET_HOST)) {
                    LOG.debug("IDE manual proxy: setting has exception for Application Insights endpoint, use default HTTP client");
                    return null;
                }
            }

            String proxyHost = staticProxy.getHost();
            int proxyPort = staticProxy.getPort();

            if (proxyHost.isEmpty() || proxyPort <= 0 || proxyPort > 65535) {
                LOG.debug("IDE manual proxy: host or port is invalid, use default HTTP client for Application Insights endpoint");
                return null;
            }

            InetSocketAddress proxyAddress = new InetSocketAddress(staticProxy.getHost(), staticProxy.getPort());

            // SOCKS maps to SOCKS5; every other protocol is treated as HTTP.
            ProxyOptions.Type proxyType = (staticProxy.getProtocol() == ProxyConfiguration.ProxyProtocol.SOCKS)
                ? ProxyOptions.Type.SOCKS5
                : ProxyOptions.Type.HTTP;

            ProxyOptions proxyOptions = new ProxyOptions(proxyType, proxyAddress);

            // Credentials are looked up by the same host and port the proxy uses.
            Credentials credentials = ProxyCredentialStore.getInstance().getCredentials(proxyHost, proxyPort);
            if (credentials != null) {
                String proxyLogin = credentials.getUserName();
                String proxyPassword = credentials.getPasswordAsString();
                if (proxyLogin != null && !proxyLogin.isEmpty()) {
                    proxyOptions.setCredentials(proxyLogin, proxyPassword);
                }
            }

            String proxyTypeName = (staticProxy.getProtocol() == ProxyConfiguration.ProxyProtocol.SOCKS) ? "SOCKS5" : "HTTP";
            LOG.debug("IDE manual proxy: configure Application Insights HTTP client with " + proxyTypeName + " proxy: " + proxyHost + ":" + proxyPort);
            return new NettyAsyncHttpClientBuilder().proxy(proxyOptions).build();
        }

        /**
         * Creates an HttpClient using IDE auto-detect or PAC proxy settings.
         * Uses {@link JdkProxyProvider} to resolve the proxy for the target endpoint.
         */
        private HttpClient createIdeAutoProxyHttpClient() {
            try {
                // The selector needs a URI. The https scheme makes it resolve the proxy used for
                // HTTPS to this host.
                URI targetUri = URI.create("https://" + TARGET_HOST);
                List<Proxy> proxies = JdkProxyProvider.getInstance().getProxySelector().select(targetUri);

                if (proxies.isEmpty()) {
                    LOG.debug("Auto-detect/PAC proxy: no proxy found for Application Insights endpoint");
                    return null;
                }

                // Only the first proxy is used; later entries are not tried as fallbacks.
                Proxy proxy = proxies.get(0);

                if (proxy.type() == Proxy.Type.DIRECT) {
                    LOG.debug("Auto-detect/PAC proxy: resolved to direct connection for Application Insights endpoint");
                    return null;
                }

                // Any other address type falls through to the default client.
                if (proxy.address() instanceof InetSocketAddress) {
                    InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();

                    ProxyOptions.Type proxyType = (proxy.type() == Proxy.Type.SOCKS)
                        ? ProxyOptions.Type.SOCKS5
                        : ProxyOptions.Type.HTTP;

                    ProxyOptions proxyOptions = new ProxyOptions(proxyType, proxyAddress);

                    Credentials credentials = ProxyCredentialStore.getInstance()
                        .getCredentials(proxyAddress.getHostString(), proxyAddress.getPort());
                    if (credentials != null) {
                        String proxyLogin = credentials.getUserName();
                        String proxyPassword = credentials.getPasswordAsString();
                        if (proxyLogin != null && !proxyLogin.isEmpty()) {
                            proxyOptions.setCredentials(proxyLogin, proxyPassword);
                        }
                    }

                    String proxyTypeName = (proxy.type() == Proxy.Type.SOCKS) ? "SOCKS5" : "HTTP";
                    LOG.debug("Auto-detect/PAC proxy: configure Application Insights HTTP client with " + proxyTypeName + " proxy: " + proxyAddress.getHostString() + ":" + proxyAddress.getPort());
                    return new NettyAsyncHttpClientBuilder().proxy(proxyOptions).build();
                }

                LOG.debug("Auto-detect/PAC proxy: obtained address is not an InetSocketAddress for Application Insights endpoint, use default HTTP client");

            } catch (Exception e) {
                LOG.debug("Error resolving auto-detect/PAC proxy for Application Insights endpoint, use default HTTP client", e);
            }
            return null;
        }

        /**
         * Emits a log record through the OpenTelemetry LoggerBridge,
         * initializing the SDK on first use.
         *
         * @param attributes the attributes to include in the log record
         */
        void emitLogRecord(Attributes attributes) {
            // Initialization must finish before the read lock is taken: a ReentrantReadWriteLock
            // cannot upgrade a held read lock, so calling ensureInitialized while holding it would
            // block forever on the write lock.
            ensureInitialized();
            rwLock.readLock().lock();
            try {
                final TelemetryLogger currentLogger = telemetryLogger;
                // Emitted with fixed INFO severity, whatever the event.
                if (currentLogger != null && currentLogger.logger != null) {
                    // Emit a log record through the LoggerBridge
                    // The Azure Monitor autoconfiguration sets up an exporter that captures
                    // these log records and forwards them to Application Insights
                    currentLogger.logger.logRecordBuilder().setAllAttributes(attributes).setSeverity(Severity.INFO)
                        .emit();
                }
            } finally {
                rwLock.readLock().unlock();
            }
        }

        @Override
        public void dispose() {
            rwLock.writeLock().lock();
            try {
                // The no-op logger is installed before closing so no emit reaches the closed SDK.
                // Because initialized is set to true, later emits are dropped rather than starting a
                // new SDK.
                final TelemetryLogger currentLogger = telemetryLogger;
                // Set to noop to prevent further telemetry calls
                telemetryLogger = createNoopLogger();
                disposed = true;
                initialized = true;

                if (currentLogger != null && currentLogger.openTelemetry instanceof OpenTelemetrySdk) {
                    try {
                        ((OpenTelemetrySdk) currentLogger.openTelemetry).close();
                        LOG.debug("Azure Monitor OpenTelemetry SDK closed during dispose");
                    } catch (Exception e) {
                        LOG.debug("Error closing Azure Monitor OpenTelemetry SDK instance during dispose", e);
                    }
                }
            } finally {
                rwLock.writeLock().unlock();
            }
        }
    }

    /**
     * Cleans every non-null value of the given map: file paths are anonymized,
     * matches of the clean-up patterns are removed and values with possible
     * user data are redacted. Null values are kept as null.
     */
    public static Map<String, String> cleanData(Map<String, String> data, List<Pattern> cleanUpPatterns) {
        // A null map is returned as null. Otherwise a new map is built and the input is not
        // modified.
        if (data == null) {
            return data;
        }

        Map<String, String> result = new java.util.HashMap<>();

        for (Map.Entry<String, String> entry : data.entrySet()) {
            String value = entry.getValue();
            if (value != null) {
                String cleanedValue = MsTelemetryClient.cleanStringValue(value, cleanUpPatterns);
                result.put(entry.getKey(), cleanedValue);
            } else {
                result.put(entry.getKey(), null);
            }
        }

        return result;
    }

    /**
     * Cleans a single value: anonymizes paths, removes matches of the clean-up
     * patterns and redacts the value if it may contain user data.
     *
     * @param value the string to clean
     * @param cleanUpPatterns patterns whose matches are removed
     * @return the cleaned string, where paths are replaced with
     *         <REDACTED: user-file-path>
     */
    private static String cleanStringValue(String value, List<Pattern> cleanUpPatterns) {
        // Empty values are returned unchanged, so they skip path and redaction handling.
        if (value == null || value.isEmpty()) {
            return value;
        }

        // "%20" is decoded first so encoded paths match the file regex, which allows spaces. For
        // example, "C:/My%20Docs/a.txt" becomes "C:/My Docs/a.txt" and is then redacted as one
        // path.
        String updatedProperty = value.replace("%20", " ");

        // Anonymize file paths first
        updatedProperty = MsTelemetryClient.anonymizeFilePaths(updatedProperty, cleanUpPatterns);

        for (Pattern pattern : cleanUpPatterns) {
            updatedProperty = pattern.matcher(updatedProperty).replaceAll("");
        }

        // Redaction runs last because it replaces the whole value. Running it earlier would
        // discard the path and pattern handling.
        updatedProperty = MsTelemetryClient.removePropertiesWithPossibleUserInfo(updatedProperty);

        return updatedProperty;
    }

    /**
     * A labelled pattern which, if matched, means the string should be
     * redacted.
     */
    private static class UserDataRegex {
        final String label;
        final Pattern pattern;

        UserDataRegex(String label, Pattern pattern) {
            this.label = label;
            this.pattern = pattern;
        }
    }

    /**
     * Order matters: the first pattern that finds a match decides the label. A value containing
     * both a URL and an email is reported as URL. "Generic Secret" matches a keyword followed by
     * any non-alphanumeric character, so "token: abc" or "password=x" redacts the whole value.
     */
    private static final List<UserDataRegex> USER_DATA_REGEXES = Arrays.asList(
        new UserDataRegex("URL", Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s]*")),
        new UserDataRegex("Google API Key", Pattern.compile("AIza[A-Za-z0-9_\\-]{35}")),
        new UserDataRegex("JWT",
            Pattern.compile(
                "eyJ[0" + "eXAiOiJKV1Qi" + "|" + "hbGci" + "|" + "a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9\\-_]+")),
        new UserDataRegex("Slack Token", Pattern.compile("xox[pbar]\\-[A-Za-z0-9]")),
        new UserDataRegex("GitHub Token",
            Pattern.compile("(gh[psuro]_[a-zA-Z0-9]{36}|github_pat_[a-zA-Z0-9]{22}_[a-zA-Z0-9]{59})")),
        new UserDataRegex("Generic Secret",
            Pattern.compile("(key|token|sig|secret|signature|password|passwd|pwd|android:value)[^a-zA-Z0-9]",
                Pattern.CASE_INSENSITIVE)),
        new UserDataRegex("CLI Credentials",
            Pattern.compile(
                "((login|psexec|(certutil|psexec)\\.exe).{1,50}(\\s-u(ser(name)?)?\\s+.{3,100})?\\s-(admin|user|vm|root)?p(ass(word)?)?\\s+[\"']?[^$\\-\\/\\s]|(^|[\\s\\r\\n\\\\])net(\\.exe)?.{1,5}(user\\s+|share\\s+\\/user:| user -? secrets ? set) \\s + [^ $\\s \\/])")),
        new UserDataRegex("Microsoft Entra ID", Pattern.compile(
            "eyJ(?:0eXAiOiJKV1Qi|hbGci|[a-zA-Z0-9\\-_]+\\.[a-zA-Z0-9\\-_]+\\.)")),
        new UserDataRegex("Email", Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}")));

    /**
     * Remove any properties that match against {@link #USER_DATA_REGEXES}
     */
    private static String removePropertiesWithPossibleUserInfo(String property) {
        if (property == null || property.isEmpty()) {
            return property;
        }

        for (UserDataRegex secretRegex : USER_DATA_REGEXES) {
            Matcher matcher = secretRegex.pattern.matcher(property);
            if (matcher.find()) {
                return "<REDACTED: " + secretRegex.label + ">";
            }
        }

        return property;
    }

    /**
     * Takes a string like `Foo /path/bar` and returns `Foo <REDACTED: user-file-path>`.
     * Does not attempt to replace paths inside node_modules folders
     */
    private static String anonymizeFilePaths(String stack, List<Pattern> cleanupPatterns) {
        // Values without any separator cannot hold a path and are returned as is.
        if (stack == null || stack.isEmpty() || (!stack.contains("/") && !stack.contains("\\"))) {
            return stack;
        }

        String updatedStack = stack;
        List<int[]> cleanUpIndexes = new ArrayList<>();

        // Ranges are taken from the original string before any replacement. A path overlapping one
        // of them is left in place so the later pattern removal in cleanStringValue still finds
        // the full match.
        for (Pattern pattern : cleanupPatterns) {
            Matcher matcher = pattern.matcher(stack);
            while (matcher.find()) {
                cleanUpIndexes.add(new int[] { matcher.start(), matcher.end() });
            }
        }

        // Only a path whose first segment is node_modules or node_modules.asar, with an optional
        // leading separator, is exempt. A node_modules folder deeper in the path does not prevent
        // redaction.
        Pattern nodeModulesRegex = Pattern.compile("^[\\\\/?]?(node_modules|node_modules\\.asar)[\\\\/?]");
        Pattern fileRegex = Pattern.compile(
            "(file://)?([a-zA-Z]:(\\\\\\\\|\\\\|/)|([\\\\\\\\|\\\\|/]))([\\w\\-._ ]+(\\\\\\\\|\\\\|/))+[\\w\\-._ ]*");
        Matcher fileMatcher = fileRegex.matcher(stack);

        StringBuilder result = new StringBuilder();
        int lastIndex = 0;

        // Example: "at /home/u/src/a.js" becomes "at <REDACTED: user-file-path>". The match starts
        // at the first separator and spans every following segment, including the trailing file
        // name.
        while (fileMatcher.find()) {
            boolean overlappingRange = cleanUpIndexes.stream()
                .anyMatch(range -> fileMatcher.start() < range[1] && range[0] < fileMatcher.end());

            // A skipped match is not copied now, but lastIndex stays put, so its text is copied by
            // the next append or by the tail append.
            if (nodeModulesRegex.matcher(fileMatcher.group()).find() || overlappingRange) {
                continue;
            }

            result.append(stack, lastIndex, fileMatcher.start());
            result.append("<REDACTED: user-file-path>");
            lastIndex = fileMatcher.end();
        }

        if (lastIndex < stack.length()) {
            result.append(stack.substring(lastIndex));
        }

        return result.length() > 0 ? result.toString() : updatedStack;
    }

    /**
     * One holder per client. No SDK or HTTP client is created until the first event.
     */
    private final MsTelemetryClient.ClientHolder clientHolder = new MsTelemetryClient.ClientHolder();
}
