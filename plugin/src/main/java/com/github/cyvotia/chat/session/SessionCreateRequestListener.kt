/*
 * Callback asked to create a chat session for a project, which may be null.
 */
package com.github.cyvotia.chat.session

import com.intellij.openapi.project.Project

fun interface SessionCreateRequestListener {
    fun onSessionCreateRequest(project: Project?)
}
