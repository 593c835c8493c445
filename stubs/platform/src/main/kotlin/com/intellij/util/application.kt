// Stand-in for the IntelliJ Platform's `application` accessor: a plain host implementation, not the real platform.
@file:JvmName("ApplicationKt")
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()
