package com.github.cyvotia.platform.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

object ProjectUtils {

    // Best-effort project resolution based on the open projects
    val bestProject: Project get() = ProjectManager.getInstance().getBestProject()
}
