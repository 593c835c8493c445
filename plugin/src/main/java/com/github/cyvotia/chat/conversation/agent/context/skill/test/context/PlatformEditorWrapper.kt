/*
 * Adapts an IntelliJ platform editor to the test skill's Editor interface. It resolves the open
 * file's URI, and the first matching source or test file, through platform utility lookups.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.platform.utils.findSourcesForTest
import com.github.cyvotia.platform.utils.findTestsForSource
import com.github.cyvotia.platform.utils.getFile
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.toVirtualFile
import com.intellij.openapi.editor.Editor as PlatformEditor
import com.intellij.psi.PsiElement

/**
 * Editor implementation that wraps a platform editor instance.
 */
internal data class PlatformEditorWrapper(private val editor: PlatformEditor) : Editor {
    /**
     * This is a getter, so it is recomputed on every read and nothing is cached; it follows
     * whatever file the wrapped editor currently shows.
     */
    override val fileUri: String?
        get() = editor.getFile()?.getUri()

    override val sourceUriForTest: String?
        get() = editor.findSourcesForTest.getFirstUriOrNull()

    override val testUriForSource: String?
        get() = editor.findTestsForSource.getFirstUriOrNull()

    /**
     * Only the first element of a lookup result is used. An empty list, or a first element with no
     * virtual file, yields null.
     */
    private fun List<PsiElement>.getFirstUriOrNull(): String? {
        return firstOrNull()?.toVirtualFile?.getUri()
    }
}
