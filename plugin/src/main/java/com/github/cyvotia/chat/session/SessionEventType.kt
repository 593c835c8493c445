/*
 * Lists the kinds of session events; each constant is built with an event name.
 */
package com.github.cyvotia.chat.session

enum class SessionEventType (eventName: String) {
    SESSION_CREATED("session_created")
}
