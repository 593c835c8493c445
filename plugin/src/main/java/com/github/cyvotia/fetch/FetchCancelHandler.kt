/*
 * Handles the agent's fetch-cancel request: the token goes to fetchService.cancel, and the reply
 * is an already resolved null that does not wait for the fetch to stop.
 */
package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

/** Answers the agent's `copilot/fetchCancel` `{workDoneToken}`: stops that fetch and its body. */
class FetchCancelHandler : JsonRpcRequestListener<FetchCancelHandler.Params, Any?> {
    class Params(@SerializedName("workDoneToken") val workDoneToken: String)

    override fun handleMessage(input: Params): Promise<Any?> {
        fetchService.cancel(input.workDoneToken)
        return resolvedPromise(null)
    }

    /**
     * The request parameters are read into Params by this type.
     */
    override fun getRequestType(): Type = Params::class.java

    override fun getResponseType(): Type = Any::class.java
}
