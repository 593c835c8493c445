// Stand-in for the IntelliJ Platform's ProjectManagerListener: a plain host implementation, not the real platform.
package com.intellij.openapi.project

interface ProjectManagerListener : java.util.EventListener {
    fun projectOpened(project: Project) {}
    fun projectClosed(project: Project) {}
    fun projectClosing(project: Project) {}
    fun projectClosingBeforeSave(project: Project) {}
}
