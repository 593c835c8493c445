// Stand-in for the IntelliJ Platform's ExecutionEnvironment: a plain host implementation, not the real platform.
package com.intellij.execution.runners

import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project

/** One run of a configuration: its project, executor id and the content (console) it shows in. */
open class ExecutionEnvironment(
    val project: Project,
    val executorId: String = "Run",
    var contentToReuse: RunContentDescriptor? = null,
)
