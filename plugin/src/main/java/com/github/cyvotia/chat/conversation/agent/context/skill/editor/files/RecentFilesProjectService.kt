/*
 * Builds a ProjectService whose factory wraps the given project in PlatformProjectWrapper.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.ProjectService

fun RecentFilesProjectService(): ProjectService<Project> = ProjectService {
    PlatformProjectWrapper(it)
}
