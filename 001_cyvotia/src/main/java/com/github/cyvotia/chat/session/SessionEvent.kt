/*
 * Carries a session event's type together with the controller it concerns.
 */
package com.github.cyvotia.chat.session

class SessionEvent(val type: SessionEventType, val session: ChatSessionController)
