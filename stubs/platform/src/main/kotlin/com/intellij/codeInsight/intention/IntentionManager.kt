// Stand-in for the IntelliJ Platform's IntentionManager: a plain host implementation, not the real platform.
package com.intellij.codeInsight.intention

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the intention actions registered in code. */
@com.intellij.openapi.components.Service
open class IntentionManager {
    private val actions = CopyOnWriteArrayList<IntentionAction>()

    fun addAction(action: IntentionAction) {
        actions += action
    }

    fun unregisterIntention(action: IntentionAction) {
        actions -= action
    }

    /** The registered intentions (Alt+Enter offers those available at the caret). */
    val availableIntentions: List<IntentionAction> get() = actions.toList()

    companion object {
        @JvmStatic
        fun getInstance(): IntentionManager = ApplicationManager.getApplication().getService(IntentionManager::class.java)
    }
}
