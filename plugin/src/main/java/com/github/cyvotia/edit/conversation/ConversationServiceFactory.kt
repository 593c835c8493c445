/*
 * Creates a ConversationService bound to a given SessionController.
 */
package com.github.cyvotia.edit.conversation

import com.github.cyvotia.edit.session.SessionController

interface ConversationServiceFactory {
    fun create(editSessionController: SessionController): ConversationService
}
