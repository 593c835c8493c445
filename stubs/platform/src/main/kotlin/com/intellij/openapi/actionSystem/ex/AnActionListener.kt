// Stand-in for the IntelliJ Platform's AnActionListener: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.util.messages.Topic

interface AnActionListener {
    fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {}
    fun afterActionPerformed(action: AnAction, event: AnActionEvent, result: AnActionResult) {}
    fun beforeEditorTyping(c: Char, dataContext: DataContext) {}
    fun afterEditorTyping(c: Char, dataContext: DataContext) {}

    companion object {
        @JvmField
        @Topic.AppLevel
        val TOPIC: Topic<AnActionListener> = Topic(AnActionListener::class.java, Topic.BroadcastDirection.TO_DIRECT_CHILDREN)
    }
}
