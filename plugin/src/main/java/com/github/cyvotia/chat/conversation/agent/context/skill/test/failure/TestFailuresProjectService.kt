/*
 * Builds a ProjectService that wraps each platform project in PlatformProjectWrapper.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.platform.utils.ProjectService

fun TestFailuresProjectService(): ProjectService<Project> =
    ProjectService { PlatformProjectWrapper(it) }
