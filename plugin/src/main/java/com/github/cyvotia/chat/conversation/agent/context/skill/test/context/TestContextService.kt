/*
 * Resolves the file open in the editor into a test context that names it and its source or test
 * counterpart. Each read of context fetches the current file afresh from the editor service and
 * runs the partner lookup again. The default editor service reads the PSI file on the EDT,
 * blocking the caller until it returns.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.platform.utils.getCurrentEditor
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.psiFile
import com.github.cyvotia.platform.utils.runOnEdtAndWait

fun TestContextService(editorService: EditorService = EditorService()): TestContextService {
    return object : TestContextService {
        override val context: TestContext?
            get() {
                // With no current file the whole context is null rather than a context holding
                // empty URIs.
                val currentFile = editorService.currentFile ?: return null

                val currentFileUri = currentFile.uri

                var sourceFileUri: String?
                var testFileUri: String?

                // A test file is paired with its source file, any other file with its test file
                if (currentFile.isTest()) {
                    testFileUri = currentFileUri
                    sourceFileUri = currentFile.findSourceFileUri(testFileUri)
                } else {
                    sourceFileUri = currentFileUri
                    testFileUri = currentFile.findTestFileUri(sourceFileUri)
                }

                return TestContext(
                    currentFileUri = currentFileUri,
                    sourceFileUri = sourceFileUri,
                    testFileUri = testFileUri,
                )
            }
    }
}

fun EditorService(): EditorService =
    object : EditorService {
        override val currentFile: EditorFile?
            get() {
                // When there is no open editor or it has no PSI file, currentFile is null.
                val psiFile =
                    runOnEdtAndWait {
                        project.getCurrentEditor()?.psiFile
                    } ?: return null

                return PlatformEditorFileWrapper(psiFile)
            }
    }
