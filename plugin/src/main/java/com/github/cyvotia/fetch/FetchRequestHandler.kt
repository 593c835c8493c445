package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import java.lang.reflect.Type
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.asPromise

/** Answers the agent's `copilot/fetch`: the IDE makes the request (see [FetchService]) and answers with status and headers. */
class FetchRequestHandler : JsonRpcRequestListener<FetchRequest, FetchResult> {
    override fun handleMessage(input: FetchRequest): Promise<FetchResult> = fetchService.fetch(input).asPromise()

    override fun getRequestType(): Type = FetchRequest::class.java

    override fun getResponseType(): Type = FetchResult::class.java
}
