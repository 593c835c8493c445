// Stand-in for the IntelliJ Platform's ApplicationListener: a plain host implementation, not the real platform.
package com.intellij.openapi.application

interface ApplicationListener {
    fun beforeWriteActionStart(action: Any) {}
    fun writeActionStarted(action: Any) {}
    fun writeActionFinished(action: Any) {}
    fun afterWriteActionFinished(action: Any) {}
}
