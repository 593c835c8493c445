// Stand-in for the IntelliJ Platform's Project: a plain host implementation, not the real platform.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

interface Project : ComponentManager {
    val name: String
    val basePath: String?
    val projectFilePath: String?
    val presentableUrl: String?
    val locationHash: String
    val isOpen: Boolean
    val isInitialized: Boolean
    val isDefault: Boolean
    fun save()

    companion object {
        const val DIRECTORY_STORE_FOLDER: String = ".idea"
    }
}
