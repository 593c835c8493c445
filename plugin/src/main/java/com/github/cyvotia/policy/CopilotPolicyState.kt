package com.github.cyvotia.policy

/** The current policy's switches; false until the agent has reported a policy. */
object CopilotPolicyState {
    val isSubagentEnabled: Boolean
        get() = CopilotPolicyService.getInstance().policy.value.asNullable()?.isSubagentEnabled ?: false
}
