/*
 * Wraps an IntelliJ PsiFile to answer test questions about it: whether it holds a test, and which
 * file is its paired test or source. Each query runs in a read action, walks the file's direct
 * children through TestFinderHelper and maps found elements to URI strings.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.platform.utils.toVirtualFile
import com.intellij.psi.PsiFile
import com.intellij.testIntegration.TestFinderHelper

data class PlatformEditorFileWrapper(private val currentFile: PsiFile) : EditorFile {

    /**
     * Computed once when the wrapper is built, not on each read.
     */
    override val uri: String =
        currentFile.virtualFile.getUri()

    override fun isTest(): Boolean {
        // Stays false when the file has no children; the labeled break stops at the first test
        // element.
        var isTest = false
        runReadAction {
            childrenLoop@ for (element in currentFile.children) {
                if (TestFinderHelper.isTest(element)) {
                    isTest = true
                    break@childrenLoop
                }
            }
        }

        return isTest
    }

    override fun findTestFileUri(sourceFileUri: String): String? {
        var testFileUri: String? = null
        runReadAction {
            for (element in currentFile.children) {
                val destination = TestFinderHelper.findTestsForClass(element)
                    .mapNotNull {
                        it.toVirtualFile?.getUri()
                    }
                // The file's own URI is skipped. The break leaves only this inner loop, so a later
                // child's match replaces an earlier one.
                for (uri in destination) {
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
        runReadAction {
            for (element in currentFile.children) {
                val destination = TestFinderHelper.findClassesForTest(element)
                    .mapNotNull {
                        it.toVirtualFile?.getUri()
                    }
                // Same selection as findTestFileUri: the last child yielding a URI other than
                // testFileUri wins.
                for (uri in destination) {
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
