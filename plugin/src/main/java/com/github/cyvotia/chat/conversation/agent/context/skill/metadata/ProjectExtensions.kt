/*
 * Bridges the scan's own Project and ProjectFile to the IntelliJ platform: each helper unwraps the
 * platform project, or the file's virtual file and project, then asks the platform's root or
 * module managers. Every helper returns null when the receiver is not the platform-backed
 * implementation, so callers must handle a missing SDK, module or module list.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectRootManager

fun Project.getPlatformProject(): com.intellij.openapi.project.Project? = (this as? PlatformProjectWrapper)?.project

fun Project.getSdk(): Sdk? = getPlatformProject()?.let { ProjectRootManager.getInstance(it).projectSdk }

fun Project.getModules(): Array<Module>? = getPlatformProject()?.let { ModuleManager.getInstance(it).modules }

fun ProjectFile.getPlatformProject(): com.intellij.openapi.project.Project? = (this as? File)?.project

/**
 * Also null when the platform finds no module that holds the file.
 */
fun ProjectFile.getModule(): Module? = (this as? File)?.let { ModuleUtilCore.findModuleForFile(it.virtualFile, it.project) }

fun ProjectFile.getModuleManager(): ModuleRootManager? = getModule()?.let { ModuleRootManager.getInstance(it) }

fun ProjectFile.getSdk(): Sdk? = getPlatformProject()?.let { ProjectRootManager.getInstance(it).projectSdk }
