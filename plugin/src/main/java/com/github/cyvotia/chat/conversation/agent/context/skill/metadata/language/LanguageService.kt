package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.AggregateMetadata
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.getLanguage
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.impliedLanguages
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.SdkService

/**
 * Creates a service which is responsible for determining the language of projects & files.
 *
 * The project language is determined from the following information sources, in order of priority:
 * 1. The aggregate metadata; if a single language has the highest file count, it is returned.
 * 2. The current file; its language is returned if it is one of the primary languages, or if there are none.
 * 3. The build tools; we return a language which is 'implied' by the active build tools.
 * 4. The aggregate metadata; we return the most common language in the aggregate metadata.
 * 5. The project SDK.
 */
fun LanguageService(
    sdkService: SdkService = SdkService(),
): LanguageService {
    // Builds a ProjectLanguage only when a language is found; the version may still be null.
    return object : LanguageService {
        override fun getProjectLanguage(
            project: Project,
            currentFile: ProjectFile?,
            aggregateMetadata: AggregateMetadata,
        ): ProjectLanguage? {
            val primaryLanguage =
                determinePrimaryLanguage(
                    aggregateMetadata = aggregateMetadata,
                    project = project,
                    currentFile = currentFile
                ) ?: return null
            val primaryLanguageVersion =
                determinePrimaryLanguageVersion(
                    aggregateMetadata = aggregateMetadata,
                    project = project,
                    currentFile = currentFile,
                    primaryLanguage = primaryLanguage,
                )
            return ProjectLanguage(
                language = primaryLanguage,
                version = primaryLanguageVersion,
            )
        }

        private fun determinePrimaryLanguage(
            aggregateMetadata: AggregateMetadata,
            project: Project,
            currentFile: ProjectFile?,
        ): Language? {
            // If a single language has the highest file count in the project files metadata,
            // choose that as the project language
            val primaryLanguages = aggregateMetadata.languages.getByHighestFileCount()
            // A tie for the highest file count gives more than one entry, so the later steps must
            // break it.
            if (primaryLanguages.size == 1) {
                return primaryLanguages.first()
                    .language
            }

            // otherwise prefer the current file's language
            if (currentFile != null) {
                val currentLanguage = currentFile.getLanguage()
                if (currentLanguage != null) {
                    // With no file counts at all, the current file's language is used as is.
                    if (primaryLanguages.isEmpty()) {
                        return currentLanguage
                    }
                    // On a tie, the current file's language wins only if it is one of the tied
                    // leaders.
                    for (primaryLanguage in primaryLanguages) {
                        if (primaryLanguage.language == currentLanguage) {
                            return primaryLanguage.language
                        }
                    }
                }
            }

            // if there are implied languages from the build tools, choose one of them
            // that appears in the project files metadata
            val buildToolImpliedLanguages = aggregateMetadata.buildTools.impliedLanguages
            // Reached with no file counts and no usable current file; the first implied language
            // wins.
            if (primaryLanguages.isEmpty() && buildToolImpliedLanguages.isNotEmpty()) {
                return buildToolImpliedLanguages.first()
            }
            if (primaryLanguages.isNotEmpty()) {
                if (buildToolImpliedLanguages.isNotEmpty()) {
                    // A tied leader that the build tools also imply beats the others.
                    for (primaryLanguage in primaryLanguages) {
                        if (primaryLanguage.language in buildToolImpliedLanguages) {
                            return primaryLanguage.language
                        }
                    }
                }
                // Otherwise the first tied leader wins, so the order from getByHighestFileCount
                // decides.
                return primaryLanguages.first()
                    .language
            }

            // fall back to languages used by the project SDK
            val projectSdk = sdkService.getProjectSdk(project)
            return projectSdk?.language
        }

        /**
         * Sources are tried from most to least specific: the current file, then the project build
         * file, then the project SDK. The first non-null SDK wins.
         */
        private fun determinePrimaryLanguageVersion(
            aggregateMetadata: AggregateMetadata,
            project: Project,
            currentFile: ProjectFile?,
            primaryLanguage: Language,
        ): String? {
            // check if there's an SDK for the current file
            if (currentFile != null) {
                val fileSdk = sdkService.getFileSdk(currentFile, primaryLanguage)
                if (fileSdk != null) {
                    return fileSdk.version
                }
            }

            // check if there's an SDK in the buildfile of the current project
            if (aggregateMetadata.type.isProject() && aggregateMetadata.buildTools.isNotEmpty()) {
                val fileSdk =
                    sdkService.getFileSdk(
                        aggregateMetadata.buildTools.first()
                            .buildFile,
                        primaryLanguage,
                    )
                if (fileSdk != null) {
                    return fileSdk.version
                }
            }

            // check if we can identify the language version from the IDE project SDK
            val projectSdk =
                sdkService.getProjectSdk(project, primaryLanguage)
            // A found SDK can still have a null version.
            return projectSdk?.version // may be null
        }
    }
}

/**
 * Tells the language of a project and its version.
 */
interface LanguageService {
    fun getProjectLanguage(project: Project, currentFile: ProjectFile?, aggregateMetadata: AggregateMetadata): ProjectLanguage?
}
