/*
 * Registers each project with the prompt template service when its startup activity runs, and
 * unregisters it when the project closes.
 */
package com.github.cyvotia.template

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.startup.ProjectActivity

internal class PromptTemplateProjectLifecycleListener :
    ProjectActivity,
    ProjectManagerListener {
    /**
     * The as? cast skips registration when the service instance is not a
     * PromptTemplateServiceImpl.
     */
    override suspend fun execute(project: Project) {
        (PromptTemplateService.instance as? PromptTemplateServiceImpl)?.registerProject(project)
    }

    override fun projectClosed(project: Project) {
        (PromptTemplateService.instance as? PromptTemplateServiceImpl)?.unregisterProject(project)
    }
}
