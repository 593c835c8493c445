package com.github.cyvotia.lang.agent.commands

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

/** Asks the agent for its built-in file-edit safety rules, the ones the settings page shows read-only. */
class GetDefaultFileSafetyRulesCommand : JsonRpcCommand<GetDefaultFileSafetyRulesResult> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<GetDefaultFileSafetyRulesResult> = GetDefaultFileSafetyRulesResult::class.java

    companion object {
        const val COMMAND_NAME = "copilot/getDefaultFileSafetyRules"
    }
}
