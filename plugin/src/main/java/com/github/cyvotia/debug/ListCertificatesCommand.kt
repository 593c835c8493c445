/*
 * Asks the agent which CA certificates it trusts for its network requests.
 */
package com.github.cyvotia.debug

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class ListCertificatesCommand : JsonRpcCommand<ListCertificatesCommandResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<ListCertificatesCommandResponse> = ListCertificatesCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "copilot/listCertificates"
    }
}
