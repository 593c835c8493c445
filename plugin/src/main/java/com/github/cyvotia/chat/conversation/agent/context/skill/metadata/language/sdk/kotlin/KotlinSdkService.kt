/*
 * Derives a Kotlin version from the kotlin-stdlib library on a module's classpath, walking its
 * order entries recursively through dependent modules. The project lookup tries each module in
 * turn and keeps the first one that yields a version; no match anywhere gives null.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.kotlin

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.sdk.Sdk
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider.JvmLibraryParser
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager

/**
 * The Kotlin version a project or module uses, read from its Kotlin standard library.
 */
interface KotlinSdkService {
    fun getKotlinSdk(project: Project): Sdk?

    fun getKotlinSdk(module: Module): Sdk?
}

fun KotlinSdkService(): KotlinSdkService = object : KotlinSdkService {
    override fun getKotlinSdk(project: Project): Sdk? =
        ModuleManager.getInstance(project).modules.firstNotNullOfOrNull { getKotlinSdk(it) }

    override fun getKotlinSdk(module: Module): Sdk? {
        var version: String? = null
        // The callback's result tells the walk whether to go on, so it stops at the first stdlib
        // library. Every other library sets version back to null. E.g. "Maven:
        // org.jetbrains.kotlin:kotlin-stdlib:1.9.22" gives 1.9.22.
        ModuleRootManager.getInstance(module).orderEntries().recursively().forEachLibrary { library ->
            version = JvmLibraryParser.parseLibrary(library.presentableName)?.takeIf { it.name == STDLIB }?.version
            version == null
        }
        return version?.let { Sdk(Language.KOTLIN, it) }
    }
}

private const val STDLIB = "org.jetbrains.kotlin:kotlin-stdlib"
