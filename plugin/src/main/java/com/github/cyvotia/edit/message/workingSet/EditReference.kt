/*
 * Converts values into FileEditReference objects. It can filter a mixed reference list down to
 * file references, or wrap one VirtualFile with optional original content and no range. It can
 * also turn a list of VirtualFiles into references with their original content captured. That last
 * overload needs its own JVM name because both list extensions erase to the same signature.
 */
package com.github.cyvotia.edit.message.workingSet

import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

/** A reference in an edit message's working set. */
interface EditReference

fun List<EditReference>.toFileEditReferences(): List<FileEditReference> {
    return this.filterIsInstance<FileEditReference>()
}

fun VirtualFile.toFileEditReference(originalContent: String? = null): FileEditReference {
    return FileEditReference(
        uri = this.uri, // custom extension on VirtualFile
        range = null,
        originalContent = originalContent,
    )
}

// Skips in-memory LightVirtualFiles and captures each remaining file's original content.
@JvmName("virtualFilesToFileEditReferences")
fun List<VirtualFile>.toFileEditReferences(): List<FileEditReference> =
    this
        .filter { virtualFile -> virtualFile !is LightVirtualFile }
        .map { virtualFile ->
            virtualFile.toFileEditReference(FileUtil.getOriginalContent(virtualFile))
        }
