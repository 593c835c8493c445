// Stand-in for the IntelliJ Platform's ModuleManager: a plain host implementation, not the real platform.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus

/** One module per project, named like the project, whose content root is the project folder. */
class ModuleManager private constructor(val project: Project) {
    private val module: Module = HostModule(project)

    val modules: Array<Module> get() = arrayOf(module)
    val sortedModules: Array<Module> get() = modules
    fun findModuleByName(name: String): Module? = module.takeIf { it.name == name }

    private class HostModule(private val project: Project) : UserDataHolderBase(), Module {
        override val name: String get() = project.name
        override fun getProject(): Project = project
        /**
         * Services come from the project, whereas in the platform each module has its own service
         * container.
         */
        override fun <T> getService(serviceClass: Class<T>): T = project.getService(serviceClass)
        override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = project.getServiceIfCreated(serviceClass)
        override val messageBus: MessageBus get() = project.messageBus
        override val isDisposed: Boolean get() = project.isDisposed
        /**
         * Does nothing, and isDisposed only mirrors the project.
         */
        override fun dispose() {}
        override fun toString(): String = "Module: '$name'"
    }

    companion object {
        private val KEY = Key.create<ModuleManager>("host.moduleManager")

        @JvmStatic
        fun getInstance(project: Project): ModuleManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return ModuleManager(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
