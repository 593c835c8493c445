/*
 * Builds the default project service, wrapping each IntelliJ project it is given in
 * PlatformProjectWrapper.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.ProjectService

fun RecentFilesProjectService(): ProjectService<Project> =
    ProjectService { it: com.intellij.openapi.project.Project -> PlatformProjectWrapper(it) }
