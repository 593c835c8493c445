/*
 * Kotlin and Java-callable checks of a promise's settled state; a promise that is still pending is
 * neither succeeded nor rejected, so both return false.
 */
package com.github.cyvotia.platform.utils

import org.jetbrains.concurrency.Promise

fun Promise<*>.isSuccess(): Boolean = getState() == Promise.State.SUCCEEDED

@get:JvmName("isSuccessState")
val Promise<*>.isSuccess: Boolean get() = isSuccess()

@JvmName("isSuccessPromise")
fun isSuccess(promise: Promise<*>): Boolean = promise.isSuccess()

fun Promise<*>.isRejected(): Boolean = getState() == Promise.State.REJECTED

@JvmName("isRejectedPromise")
fun isRejected(promise: Promise<*>): Boolean = promise.isRejected()
