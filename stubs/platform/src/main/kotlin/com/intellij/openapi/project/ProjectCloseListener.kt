// Stand-in for the IntelliJ Platform's ProjectCloseListener: a plain host implementation, not the real platform.
package com.intellij.openapi.project

import com.intellij.util.messages.Topic

interface ProjectCloseListener {
    fun projectClosed(project: Project) {}
    fun projectClosing(project: Project) {}
    fun projectClosingBeforeSave(project: Project) {}

    companion object {
        @JvmField
        @Topic.AppLevel
        val TOPIC: Topic<ProjectCloseListener> = Topic(ProjectCloseListener::class.java, Topic.BroadcastDirection.NONE)
    }
}
