/*
 * Handles the agent's disconnect-all request: the parameters are taken as raw JSON and not read,
 * fetchService.disconnectAll runs, and the answer is an already resolved null.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.google.gson.JsonElement
import java.lang.reflect.Type
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

/** Answers the agent's `copilot/fetchDisconnectAll`: stops every running fetch. */
class FetchDisconnectAllHandler : JsonRpcRequestListener<JsonElement, Any?> {
    override fun handleMessage(input: JsonElement): Promise<Any?> {
        fetchService.disconnectAll()
        return resolvedPromise(null)
    }

    override fun getRequestType(): Type = JsonElement::class.java

    override fun getResponseType(): Type = Any::class.java
}
