/*
 * Finds the virtual file behind a PSI element, or null when it has none.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

val PsiElement.toVirtualFile: VirtualFile? get() = this.containingFile?.virtualFile

/**
 * Java callers see this as virtualFileOf.
 */
@JvmName("virtualFileOf")
fun PsiElement.getVirtualFile(): VirtualFile? = toVirtualFile
