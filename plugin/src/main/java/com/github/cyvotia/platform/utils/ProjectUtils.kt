/*
 * Static-style entry to getBestProject on the application's ProjectManager instance.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

object ProjectUtils {

    fun getBestProject(): Project = ProjectManager.getInstance().getBestProject()
}
