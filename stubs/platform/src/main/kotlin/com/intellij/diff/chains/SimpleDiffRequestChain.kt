package com.intellij.diff.chains
// Stand-in for the IntelliJ Platform's SimpleDiffRequestChain: a chain of one diff request; not the real platform.
import com.intellij.diff.requests.SimpleDiffRequest

open class SimpleDiffRequestChain(val request: SimpleDiffRequest) {
    val requests: List<SimpleDiffRequest> get() = listOf(request)
}
