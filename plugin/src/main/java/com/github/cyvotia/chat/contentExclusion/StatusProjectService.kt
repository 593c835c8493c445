/*
 * Supplies a project service that wraps each IntelliJ project in a PlatformProjectWrapper.
 */
package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.platform.utils.ProjectService

fun StatusProjectService(): ProjectService<com.github.cyvotia.chat.contentExclusion.Project> =
  ProjectService { platformProject: com.intellij.openapi.project.Project -> PlatformProjectWrapper(platformProject) }
