/*
 * Exposes a file's URI, as produced by VirtualFileUri, as a property.
 */
package com.github.cyvotia.platform.utils

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.intellij.openapi.vfs.VirtualFile

val VirtualFile.uri get() = VirtualFileUri.from(this).uri
