package com.github.cyvotia.featureflags

import com.github.cyvotia.policy.CopilotPolicyService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Answers whether the organisation's policy (as the agent last reported it) lets a feature be used. A feature
 * the policy does not speak of is enabled.
 */
@Service(Service.Level.APP)
class ManagedFeatureService {
    val featureFlagStates: Flow<ManagedFeatureStates>
        get() = CopilotPolicyService.getInstance().policy.map { it.fold({ ManagedFeatureStates(emptyMap()) }, ::statesOf) }

    fun isEnabled(feature: ManagedCopilotFeature): Boolean =
        CopilotPolicyService.getInstance().policy.value.fold({ true }, { statesOf(it).states[feature] ?: true })

    private fun statesOf(policy: com.github.cyvotia.lang.agent.notifications.PolicyChangedNotification) =
        ManagedFeatureStates(mapOf(ManagedCopilotFeature.CUSTOM_AGENT to policy.isCustomAgentEnabled))

    companion object {
        @JvmStatic
        fun getInstance(): ManagedFeatureService = service()

        /** The reason shown on a disabled feature's controls; null while it is enabled. */
        fun getDisabledReasonTooltip(feature: ManagedCopilotFeature): String? =
            if (getInstance().isEnabled(feature)) null else "Disabled by your organization's policy."
    }
}
