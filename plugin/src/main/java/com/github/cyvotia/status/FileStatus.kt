package com.github.cyvotia.status

import com.github.cyvotia.lang.agent.commands.CheckFileStatusResult

/** True when content exclusion keeps the file from the agent. */
fun CheckFileStatusResult.isBlocked(): Boolean = status.equals("blocked", ignoreCase = true)

fun CheckFileStatusResult.isNotBlocked(): Boolean = !isBlocked()

@JvmName("isResultNotBlocked")
fun isNotBlocked(result: CheckFileStatusResult): Boolean = result.isNotBlocked()
