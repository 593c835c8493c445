package com.github.cyvotia.featureflags

/** Which managed features the organisation's policy turns on or off; empty until the agent reports a policy. */
data class ManagedFeatureStates(val states: Map<ManagedCopilotFeature, Boolean>)
