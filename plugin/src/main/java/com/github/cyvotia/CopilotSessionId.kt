/*
 * Identifies this run of the IDE: one random id made when the class is first used, the same for
 * every telemetry event of the session.
 */
package com.github.cyvotia

import java.util.UUID

object CopilotSessionId {
    @JvmField
    val SESSION_ID: String = UUID.randomUUID().toString() + System.currentTimeMillis()
}
