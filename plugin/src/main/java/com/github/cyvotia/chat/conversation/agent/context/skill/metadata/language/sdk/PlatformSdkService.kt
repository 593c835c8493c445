/*
 * Resolves the language and version of the platform SDK behind a project or a single file as an
 * Sdk value, or null. Java and Python values come from the platform SDK after checking its type
 * and parsing a version, while Kotlin is delegated to kotlinSdkService with the platform project
 * or the file's module. Each public entry point wraps its lookup in runCatching, so any exception
 * becomes null.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.getModule
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.getPlatformProject
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.getSdk
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.kotlin.KotlinSdkService
import com.intellij.openapi.projectRoots.JavaSdkType
import com.intellij.openapi.projectRoots.SdkTypeId
import com.jetbrains.python.sdk.PythonSdkType

private data class PlatformSdkService(
    private val kotlinSdkService: KotlinSdkService,
    private val versionParser: SdkVersionParser,
) : SdkService {
    /**
     * Chooses by the configured SDK's type, not by language, so a project on a JDK is reported as
     * Java even if its code is Kotlin.
     */
    override fun getProjectSdk(project: Project): Sdk? = runCatching {
        val sdkType: SdkTypeId? = project.getSdk()?.sdkType
        when (sdkType) {
            is JavaSdkType -> getJavaSdk(project)
            is PythonSdkType -> getPythonSdk(project)
            else -> null
        }
    }.getOrNull()

    /**
     * Unlike the one-argument overload, Kotlin here comes from kotlinSdkService, and languages
     * other than Java, Kotlin and Python give null.
     */
    override fun getProjectSdk(project: Project, projectLanguage: Language): Sdk? = runCatching {
        when (projectLanguage) {
            Language.JAVA -> getJavaSdk(project)
            Language.KOTLIN -> getKotlinSdk(project)
            Language.PYTHON -> getPythonSdk(project)
            else -> null
        }
    }.getOrNull()

    private fun getJavaSdk(project: Project): Sdk? =
        project.getSdk()
            ?.let(::toJavaSdk)

    private fun getKotlinSdk(project: Project): Sdk? =
        project.getPlatformProject()
            ?.let { platformProject -> kotlinSdkService.getKotlinSdk(platformProject) }

    private fun getPythonSdk(project: Project): Sdk? =
        project.getSdk()
            ?.let(::toPythonSdk)

    /**
     * Same dispatch as the project overload, but Java and Python use the file's own SDK and Kotlin
     * uses the file's module.
     */
    override fun getFileSdk(file: ProjectFile, projectLanguage: Language): Sdk? = runCatching {
        when (projectLanguage) {
            Language.JAVA -> getJavaSdk(file)
            Language.KOTLIN -> getKotlinSdk(file)
            Language.PYTHON -> getPythonSdk(file)
            else -> null
        }
    }.getOrNull()

    private fun getJavaSdk(file: ProjectFile): Sdk? =
        file.getSdk()
            ?.let(::toJavaSdk)

    private fun getKotlinSdk(file: ProjectFile): Sdk? =
        file.getModule()
            ?.let { module -> kotlinSdkService.getKotlinSdk(module) }

    private fun getPythonSdk(file: ProjectFile): Sdk? =
        file.getSdk()
            ?.let(::toPythonSdk)

    /**
     * Without this check a Python SDK requested under Language.JAVA would be labelled Java; a
     * wrong type or an unparseable version yields null.
     */
    private fun toJavaSdk(sdk: com.intellij.openapi.projectRoots.Sdk): Sdk? =
        if (sdk.sdkType !is JavaSdkType) {
            null
        } else {
            getVersion(sdk)?.let { version -> Sdk(Language.JAVA, version) }
        }

    private fun toPythonSdk(sdk: com.intellij.openapi.projectRoots.Sdk): Sdk? =
        if (sdk.sdkType !is PythonSdkType) {
            null
        } else {
            getVersion(sdk)?.let { version -> Sdk(Language.PYTHON, version) }
        }

    // Prefers the SDK's version string and falls back to parsing its name.
    private fun getVersion(sdk: com.intellij.openapi.projectRoots.Sdk): String? =
        sdk.versionString?.let(versionParser::parseVersion) ?: versionParser.parseVersion(sdk.name)
}

/**
 * The class is private, so callers get it only through this factory with a fresh KotlinSdkService
 * and SdkVersionParser.
 */
fun SdkService(): SdkService = PlatformSdkService(KotlinSdkService(), SdkVersionParser())
