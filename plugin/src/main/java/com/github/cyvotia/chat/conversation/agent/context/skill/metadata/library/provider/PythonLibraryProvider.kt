package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.getPlatformProject
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.getSdk
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibrary
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.packaging.management.PythonPackageManager

/**
 * Library provider for Python projects.
 *
 * Uses [PythonPackageManager] to inspect installed packages.
 */
object PythonLibraryProvider : LibraryProvider {
    /**
     * Hard-coded list of common Python frameworks and libraries.
     */
    private val pythonLibraries = setOf(
        // Web application frameworks
        "flask",
        "django",
        "pyramid",
        "tornado",
        "fastapi",

        // HTTP client libraries
        "requests",

        // Data science and scientific computing
        "numpy",
        "pandas",
        "scipy",
        "matplotlib",

        // Testing libraries
        "pytest",
        "unittest",
        "doctest",
        "nose",
        "mock",
        "hypothesis",
        "behave",
        "lettuce",
        "testify",
        "pyhamcrest"
    )

    /**
     * A missing platform project or SDK yields an empty result rather than an error.
     */
    override fun getProjectLibraries(project: Project): ProjectLibraries {
        val platformProject = project.getPlatformProject() ?: return ProjectLibraries()
        val platformSdk = project.getSdk() ?: return ProjectLibraries()
        return getLibraries(platformProject, platformSdk)
    }

    /**
     * Same lookup as the project-level variant, but the project and SDK are resolved from the
     * file.
     */
    override fun getModuleLibraries(file: ProjectFile): ProjectLibraries {
        val platformProject = file.getPlatformProject() ?: return ProjectLibraries()
        val platformSdk = file.getSdk() ?: return ProjectLibraries()
        return getLibraries(platformProject, platformSdk)
    }

    private fun getLibraries(project: com.intellij.openapi.project.Project, sdk: Sdk): ProjectLibraries {
        val libraries = ProjectLibraries()
        // Any Throwable from package discovery is swallowed. Libraries matched before the failure
        // stay in the result, so callers may get a partial list.
        try {
            // Only installed packages whose name matches an entry in pythonLibraries are
            // reported. The match ignores case, and each package keeps the version reported
            // by the package manager.
            PythonPackageManager.forSdk(project, sdk).installedPackages.forEach {
                if (pythonLibraries.contains(it.name.lowercase())) {
                    libraries.add(
                        ProjectLibrary(
                            name = it.name,
                            version = it.version
                        )
                    )
                }
            }
        } catch (_: Throwable) {
            // Ignore package discovery failures.
        }
        return libraries
    }
}
