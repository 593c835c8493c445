// Stand-in for the IntelliJ Platform's progress coroutine helpers: a plain host implementation, not the real platform.
@file:JvmName("ProgressCoroutinesKt")
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

suspend fun checkCancelled() = kotlinx.coroutines.yield()
