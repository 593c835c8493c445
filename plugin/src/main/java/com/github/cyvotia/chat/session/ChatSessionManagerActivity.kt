/*
 * At project startup, asks the application-level ChatSessionManagerProvider for the project's
 * manager, so it and its subscriptions exist once the project opens. A missing provider throws at
 * creation, naming the class and its classloader.
 */
package com.github.cyvotia.chat.session

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

class ChatSessionManagerActivity : StartupActivity {
    private val chatSessionManagerProvider =
        ApplicationManager.getApplication().getService(ChatSessionManagerProvider::class.java)
            ?: throw RuntimeException(
                "Cannot find service ${ChatSessionManagerProvider::class.java.name} " +
                    "(classloader: ${ChatSessionManagerProvider::class.java.classLoader}",
            )

    override fun runActivity(project: Project) {
        chatSessionManagerProvider.getChatSessionManager(project)
    }
}
