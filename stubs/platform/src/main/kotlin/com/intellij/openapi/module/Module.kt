// Stand-in for the IntelliJ Platform's Module: a plain host implementation, not the real platform.
package com.intellij.openapi.module

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project

interface Module : ComponentManager {
    val name: String
    fun getProject(): Project
}
