/*
 * Adapts a PsiFile to EditorFile and answers test questions by passing each top-level PSI child to
 * the platform's TestFinderHelper. Every lookup runs inside runOnEdtAndWait. The lambda writes its
 * result into a local variable, and the method reads that variable once the call returns.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.github.cyvotia.platform.utils.toVirtualFile
import com.github.cyvotia.platform.utils.uri
import com.intellij.psi.PsiFile
import com.intellij.testIntegration.TestFinderHelper

internal data class PlatformEditorFileWrapper(private val currentFile: PsiFile) : EditorFile {
    /**
     * Computed once at construction, so the wrapper keeps the URI the virtual file had at that
     * point.
     */
    override val uri: String = currentFile.virtualFile.uri

    override fun isTest(): Boolean {
        var isTest = false
        runOnEdtAndWait {
            currentFile.children.forEach {
                if (TestFinderHelper.isTest(it)) {
                    isTest = true
                    // This label return ends the whole lambda, so the first child recognised as a
                    // test stops the scan of the remaining children.
                    return@runOnEdtAndWait
                }
            }
        }
        return isTest
    }

    override fun findTestFileUri(sourceFileUri: String): String? {
        var testFileUri: String? = null
        runOnEdtAndWait {
            currentFile.children.forEach {
                // Only the search within this child stops; a later child may still replace the result.
                for (uri in TestFinderHelper.findTestsForClass(it).mapNotNull { it.toVirtualFile?.uri }) {
                    // Skips the URI equal to the given source, so a file is never reported as its
                    // own test.
                    if (uri != sourceFileUri) {
                        testFileUri = uri
                        break
                    }
                }
            }
        }
        return testFileUri
    }

    override fun findSourceFileUri(testFileUri: String): String? {
        var sourceFileUri: String? = null
        runOnEdtAndWait {
            currentFile.children.forEach {
                // Only the search within this child stops; a later child may still replace the result.
                for (uri in TestFinderHelper.findClassesForTest(it).mapNotNull { it.toVirtualFile?.uri }) {
                    // Skips the URI equal to the given test, so a file is never reported as its
                    // own source.
                    if (uri != testFileUri) {
                        sourceFileUri = uri
                        break
                    }
                }
            }
        }
        return sourceFileUri
    }
}
