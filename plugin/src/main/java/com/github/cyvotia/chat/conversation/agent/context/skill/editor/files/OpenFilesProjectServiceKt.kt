/*
 * Builds the default project service, which wraps each platform project in a
 * PlatformProjectWrapper.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.ProjectService

fun OpenFilesProjectService(): ProjectService<Project> = ProjectService { PlatformProjectWrapper(it) }
