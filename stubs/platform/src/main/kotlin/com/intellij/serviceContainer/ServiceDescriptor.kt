// Stand-in for the IntelliJ Platform's service registration: a plain host implementation, not the real platform.
package com.intellij.serviceContainer

import com.intellij.openapi.components.Service

/** One `<applicationService>`/`<projectService>` of plugin.xml. */
class ServiceDescriptor(
    val level: Service.Level,
    val serviceInterface: String?,
    val serviceImplementation: String,
    val testServiceImplementation: String?,
    val headlessImplementation: String?,
    val preload: String?,
    val classLoader: ClassLoader,
) {
    val key: String get() = serviceInterface ?: serviceImplementation
}
