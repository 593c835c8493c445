/*
 * Pairs a file operation's status with the affected file, which may be null, and a message.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.vfs.VirtualFile

data class FileOperationResult(val status: FileOperationStatus, val virtualFile: VirtualFile?, val message: String)
