// Stand-in for the IntelliJ Platform's ModuleListener: a plain host implementation, not the real platform (the host has no modules).
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.util.messages.Topic

interface ModuleListener : java.util.EventListener {
    fun modulesAdded(project: Project, modules: List<Module>) {}
    fun moduleRemoved(project: Project, module: Module) {}

    companion object {
        @JvmField
        val TOPIC: Topic<ModuleListener> = Topic(ModuleListener::class.java)
    }
}
