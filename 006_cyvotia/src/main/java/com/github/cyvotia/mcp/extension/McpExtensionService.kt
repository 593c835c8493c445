/*
 * Discovers MCP server configurations contributed by other plugins and passes them to an
 * installer. The extension-point listener reports each added provider to onProviderAdded, which
 * queues it on the event processor. The processor then calls handleNewConfiguration, and that
 * method hands each configuration to the installer. Nothing is registered until
 * afterLanguageServerHandshake runs. From then on, enable() is called when the policy's
 * contribution-point flag changes to true. On operating systems other than Windows and macOS, it
 * is also called once feature flags first arrive.
 */
package com.github.cyvotia.mcp.extension

import com.github.cyvotia.api.mcp.ExtInstalledMcpServerConfiguration
import com.github.cyvotia.api.mcp.McpServerProvider
import com.github.cyvotia.featureflags.ManagedFeatureService
import com.github.cyvotia.mcp.extension.installer.ExtensionPointServerInstaller
import com.github.cyvotia.mcp.extension.installer.ProviderEventProcessor
import com.github.cyvotia.mcp.extension.listener.ExtensionPointListenerManager
import com.github.cyvotia.policy.CopilotPolicyService
import com.github.cyvotia.startup.RunOnceCopilotStartup
import com.github.cyvotia.util.whenReady
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfoRt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The constructor's CoroutineScope is used for all work launched here, so that work is tied to
 * this service's lifetime.
 */
@Service(Service.Level.APP)
class McpExtensionService(
    private val coroutineScope: CoroutineScope
) : Disposable.Default, RunOnceCopilotStartup {

    private val logger = Logger.getInstance(McpExtensionService::class.java)

    companion object {
        @JvmStatic
        fun getInstance(): McpExtensionService {
            return ApplicationManager.getApplication().getService(McpExtensionService::class.java)
        }
    }

    // Event processor forwards discovered configurations to our handler
    private val eventProcessor = ProviderEventProcessor(::handleNewConfiguration)

    // Listener manager reports added providers to our callback
    private val listenerManager = ExtensionPointListenerManager(::onProviderAdded)

    /**
     * Gets this service's logger, so its messages are written under the same logger category.
     */
    private val serverInstaller = ExtensionPointServerInstaller(logger)

    /**
     * Only registers the extension-point listener; configurations then arrive through the
     * callbacks. Each call calls initialize again.
     */
    fun enable() {
        logger.info("Enabling McpExtensionService")
        try {

            // Register extension point listener
            listenerManager.initialize()

            logger.info("McpExtensionService enabled successfully")
        } catch (e: Exception) {
            logger.error("Failed to enable McpExtensionService", e)
            // Rethrown so that callers see the failure; enableMcpExtensionService catches it
            // instead.
            throw e
        }
    }

    /**
     * Starts both activation paths, the policy subscription and the OS check.
     */
    override fun afterLanguageServerHandshake() {
        subscribeToCopilotPolicyChanges()
    }

    /**
     * Only queues the provider; configurations come back later through handleNewConfiguration.
     */
    private fun onProviderAdded(
        provider: McpServerProvider,
        pluginId: String
    ) {
        eventProcessor.queueProviderEvent(provider, pluginId)
    }

    private fun handleNewConfiguration(
        configuration: ExtInstalledMcpServerConfiguration,
        pluginId: String
    ) {
        logger.info("Discovered MCP configuration from plugin: $pluginId")

        // use the installer to handle configuration installation
        serverInstaller.handleConfigurationInstallation(configuration, pluginId)
    }

    private fun subscribeToCopilotPolicyChanges() {
        // Because of distinctUntilChanged, only changes of the flag reach collectLatest. For
        // example, the sequence true, true, false, true calls enable twice.
        coroutineScope.launch {
            CopilotPolicyService.getInstance()
                .policy
                .whenReady()
                .map { it.mcpContributionPointEnabled }
                .distinctUntilChanged()
                .collectLatest { contributionPointEnabled ->
                    logger.info("Policy updated - mcp.contributionPoint.enabled: $contributionPointEnabled")

                    // Handle MCP Extension Point policy
                    if (contributionPointEnabled) {
                        enableMcpExtensionService()
                    } else {
                        logger.info("MCP Extension Point is disabled by policy")
                    }
                }
        }

        // special logic for non mac/windows OS
        handleSpecialOsPolicy()
    }

    /**
     * On these systems, enabling does not depend on the policy flag. It happens after the first
     * emission with a non-empty states collection, whatever those flag values are.
     */
    private fun handleSpecialOsPolicy() {
        if (!SystemInfoRt.isWindows && !SystemInfoRt.isMac) {
            logger.info("OS ${SystemInfoRt.OS_NAME} detected - will enable MCP Extension Service after received whatever feature flag")
            coroutineScope.launch {
                ManagedFeatureService.getInstance().featureFlagStates.first { !it.states.isEmpty() }
                enableMcpExtensionService()
            }
        }
    }

    /**
     * Swallows exceptions, so one failed enable does not end the policy collector or the launched
     * coroutine.
     */
    private fun enableMcpExtensionService() {
        try {
            enable()
            logger.info("MCP Extension Service started successfully")
        } catch (e: Exception) {
            logger.error("Failed to start MCP Extension Service", e)
        }
    }
}
