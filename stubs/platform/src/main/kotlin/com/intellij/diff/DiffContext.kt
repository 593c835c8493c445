// Stand-in for the IntelliJ Platform's DiffContext: what a diff viewer knows of the place it is shown in; not the real platform.
package com.intellij.diff

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffContext : UserDataHolderBase() {
    abstract fun getProject(): Project?
    abstract fun isWindowFocused(): Boolean
    abstract fun isFocusedInWindow(): Boolean
    abstract fun requestFocusInWindow()
}
