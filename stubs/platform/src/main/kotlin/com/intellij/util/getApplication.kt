// Stand-in for the IntelliJ Platform's getApplication() helper: a plain host implementation, not the real platform.
@file:JvmName("GetApplicationKt")
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

fun getApplication(): Application = ApplicationManager.getApplication()
