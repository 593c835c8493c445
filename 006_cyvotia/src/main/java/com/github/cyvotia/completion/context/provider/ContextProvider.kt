package com.github.cyvotia.completion.context.provider

import com.github.cyvotia.completion.context.provider.command.ContextProviderSelector
import com.github.cyvotia.completion.context.provider.command.RegisterContextProviderRequest
import com.github.cyvotia.completion.context.provider.command.RegisterContextProvidersCommand
import com.github.cyvotia.completion.context.provider.command.UnregisterContextProviderRequest
import com.github.cyvotia.completion.context.provider.command.UnregisterContextProvidersCommand
import com.github.cyvotia.completion.context.provider.java.JavaContextProvider
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.FeatureFlagService
import com.github.cyvotia.featureflags.isJavaContextProviderEnabled
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.isJavaFile
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.util.CoroutineScope
import com.github.cyvotia.util.whenReady
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * A provider which supplies context about a file via [ContextProviderService].
 *
 * This interface includes:
 *   * [init] - initialize the provider, which is passed a [CoroutineScope]
 *   * [contextForFile] - extract context for the given [VirtualFile]
 *   * [id] - a unique ID for this provider, as a [String]
 *   * [selector] - a [ContextProviderSelector] for this provider
 */
interface ContextProvider {
    /**
     * A unique ID for this provider, as a [String]
     */
    val id: String

    /**
     * A [ContextProviderSelector] for this provider
     */
    val selector: ContextProviderSelector

    /**
     * Initialize the provider, which is passed a [CoroutineScope]
     */
    fun init(scope: CoroutineScope)

    /**
     * Extract [ContextItem]s for the given [VirtualFile]
     */
    fun contextForFile(file: VirtualFile): FileContextResult?

    companion object {
        // With a SupervisorJob, a failed child coroutine does not cancel the flag collector or
        // other update collections.
        private val scope =
            CoroutineScope("ContextProvider", job = SupervisorJob())

        // A getter, so the service instance is looked up on every access.
        internal val featureFlagService get() = FeatureFlagService.getInstance()
        internal val contextProviderService = ContextProviderService()
        private val isRegistered = AtomicBoolean(false)
        private val contextProviders: ConcurrentHashMap<String, ContextProvider> = ConcurrentHashMap()
        internal val contextUpdates: ConcurrentHashMap<ContextUpdateKey, ReceiveChannel<List<ContextItem>>> =
            ConcurrentHashMap()

        /**
         * Register the given [ContextProvider]s
         *
         * @param contextProviders the [ContextProvider]s to register
         */
        fun register(vararg contextProviders: ContextProvider) {
            // Only the first call does anything. Later calls return at once, even with different
            // providers, so everything must be passed in one call.
            if (isRegistered.compareAndSet(false, true)) {
                // Only a JavaContextProvider is picked out here. Any other provider passed in is
                // never registered.
                getJavaContextProvider(contextProviders)?.let {
                    scope.launch {
                        // collectLatest cancels the handling of the previous flags when new flags
                        // arrive, so toggling the flag registers and unregisters the provider
                        // again each time.
                        featureFlagService.featureFlags.whenReady().collectLatest { flags ->
                            if (flags.isJavaContextEnabled()) {
                                register(it)
                            } else {
                                unregister(it)
                            }
                        }
                    }
                }

                registerContextUpdateRequestListener()
            }
        }

        /**
         * Get the [ProvidedContexts] for the [VirtualFile]
         *
         * @param file the [VirtualFile] to get [ContextItem]s for
         * @return the [ProvidedContexts] for the [VirtualFile]
         */
        @JvmStatic
        fun contextForFile(file: VirtualFile): ProvidedContexts? {
            return when {
                // Only Java files get context, and every other file yields null.
                file.isJavaFile() -> contextForFile(JavaContextProvider.id, file)
                else -> null
            }
        }

        /**
         * Get the [ProvidedContexts] for the file
         *
         * @param file the file (as a URI) to get [ContextItem]s for
         * @return the [ProvidedContexts] for the file
         */
        @JvmStatic
        fun contextForFile(file: String): ProvidedContexts? {
            // Returns null when the URL does not resolve to a VirtualFile.
            return file.toVirtualFileByUrlOrNull()?.let { contextForFile(it) }
        }

        /**
         * @return true if Java [ContextProvider]s are enabled
         */
        internal fun CopilotFeatureFlags.isJavaContextEnabled(): Boolean {
            // The system property is a fallback to the feature flag. toBooleanStrictOrNull accepts
            // only "true" or "false", so values like "TRUE" or "1" count as disabled. Any error
            // reading the property also means disabled.
            return isJavaContextProviderEnabled(this) || try {
                System.getProperty("copilot.java-context.enabled")?.toBooleanStrictOrNull() == true
            } catch (e: Throwable) {
                false
            }
        }

        /**
         * @return the [JavaContextProvider] from the given [contextProviders] or null if it isn't found
         */
        private fun getJavaContextProvider(contextProviders: Array<out ContextProvider>): ContextProvider? {
            // The first JavaContextProvider found wins.
            for (provider in contextProviders) {
                if (provider is JavaContextProvider) {
                    return provider
                }
            }

            return null
        }

        /**
         * Register the [provider] if its ID is not already registered
         */
        private fun register(provider: ContextProvider) {
            // The init and service registration run only when the ID is absent. A provider
            // re-enabled after unregister is initialized again. The lambda runs inside the map's
            // compute, so it must not update contextProviders itself.
            contextProviders.computeIfAbsent(provider.id) {
                provider.init(scope)
                contextProviderService.registerProviders(
                    RegisterContextProvidersCommand(
                        providers = listOf(
                            RegisterContextProviderRequest(
                                id = provider.id,
                                selector = listOf(provider.selector)
                            )
                        )
                    )
                )

                return@computeIfAbsent provider
            }
        }

        /**
         * Unregister the [provider]
         */
        internal fun unregister(provider: ContextProvider) {
            // The unregister command is sent even when the ID was not in the map.
            contextProviders.remove(provider.id)
            contextProviderService.unregisterProviders(
                UnregisterContextProvidersCommand(
                    providers = listOf(
                        UnregisterContextProviderRequest(
                            id = provider.id
                        )
                    )
                )
            )
        }

        /**
         * Extract the context for the given [VirtualFile] using the provider with the given [contextProviderId]
         *
         * @param contextProviderId the ID of the [ContextProvider] to use for extracting the context for the given [file]
         * @param file the [VirtualFile] to extract context for
         * @return the [ProvidedContexts] for the given [file] or null if no provider is registered or it returns no result
         */
        private fun contextForFile(contextProviderId: String, file: VirtualFile): ProvidedContexts? {
            // Returns null when no provider with this ID is registered, for example while the flag
            // is off, or when the provider returns null.
            return contextProviders[contextProviderId]?.let { provider ->
                when (val result = provider.contextForFile(file) ?: return null) {
                    is FileContextResult.Success -> result.context.toProvidedContext(contextProviderId)
                    is FileContextResult.Updating -> {
                        // The key pairs the provider ID with the file URI, and it must match the
                        // key rebuilt from a ContextUpdateRequest in the listener below.
                        val contextUpdateKey = ContextUpdateKey(contextProviderId, file.getUri())
                        // put replaces any channel already stored for the same provider and file.
                        // The caller gets an empty context that names this provider as updating.
                        contextUpdates.put(contextUpdateKey, result.updates)
                        contextProviderId.updatingProvidedContext()
                    }
                }
            }
        }

        /**
         * Transform the [List] of [ContextItem]s into a [ProvidedContexts] with the given [contextProviderId]
         */
        private fun List<ContextItem>.toProvidedContext(contextProviderId: String) =
            ProvidedContexts(contexts = listOf(ProvidedContext(providerId = contextProviderId, context = this)))

        /**
         * @return a [ProvidedContexts] indicating updates are in process
         */
        private fun String.updatingProvidedContext(): ProvidedContexts =
            ProvidedContexts(contexts = emptyList(), updatingProviderIds = listOf(this))

        /**
         * Register a [ContextUpdateRequest] listener, which will listen for requests for [ContextItem] updates
         */
        private fun registerContextUpdateRequestListener() {
            contextProviderService.onContextUpdateRequest { request ->
                val contextUpdateKey = ContextUpdateKey(request.providerId, request.textDocument.uri)
                // A request whose provider and URI have no stored channel is ignored.
                contextUpdates[contextUpdateKey]?.let { channel ->
                    scope.launch {
                        collectContextUpdates(channel, request, contextUpdateKey)
                    }
                }
            }
        }
    }
}
