/*
 * Resolves the icon for a reference row, preferring the PSI file's icon, then the file type's
 * icon, then a generic one. runBlocking holds the calling thread until the read action finishes.
 */
@file:JvmName("CodeSelectionReferenceComponentKt")

package com.github.cyvotia.agent.message.references

import com.intellij.icons.AllIcons
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

import javax.swing.Icon

import kotlinx.coroutines.runBlocking

internal fun VirtualFile.getIcon(project: Project): Icon = runBlocking {
    readAction {
        PsiManager.getInstance(project).findFile(this@getIcon)?.getIcon(0) ?: fileType.icon ?: AllIcons.FileTypes.Any_type
    }
}
