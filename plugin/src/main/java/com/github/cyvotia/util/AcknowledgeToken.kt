/*
 * Lets one coroutine acknowledge while another awaits it with a timeout.
 */
package com.github.cyvotia.util

interface AcknowledgeToken : AutoCloseable {
    suspend fun acknowledge()
    suspend fun awaitAcknowledge(timeout: Long): Boolean
}
