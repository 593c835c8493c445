/*
 * Keeps the latest test failures of each project and returns those of the current project. On
 * construction, the service attaches a failure listener to every existing project and to each
 * project opened later. Each report replaces that project's entry, and closing a project removes
 * it.
 */
@file:JvmName("TestFailuresServiceKt")

package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.platform.utils.ProjectService
import java.util.concurrent.ConcurrentHashMap

fun TestFailuresService(projectService: ProjectService<Project>): TestFailuresService = object : TestFailuresService {
    private val projectTestFailures: ConcurrentHashMap<Project, List<TestResult>> = ConcurrentHashMap()

    init {
        initTestFailuresListeners()
    }

    // Null when the current project has no stored failures.
    override fun getTestFailures(): List<TestResult>? =
        projectTestFailures[projectService.getCurrentProject()]

    private fun initTestFailuresListeners() {
        projectService.getAllProjects().forEach { project -> addTestFailuresListener(project) }
        projectService.onProjectOpened { project -> addTestFailuresListener(project) }
        projectService.onProjectClosed { project -> projectTestFailures.remove(project) }
    }

    // An empty result clears the stored failures for the project.
    private fun addTestFailuresListener(project: Project) {
        project.addTestFailureListener { testFailures ->
            if (testFailures.isEmpty()) {
                projectTestFailures.remove(project)
            } else {
                // A non-empty report replaces the earlier list rather than merging with it.
                projectTestFailures[project] = testFailures
            }
        }
    }
}
