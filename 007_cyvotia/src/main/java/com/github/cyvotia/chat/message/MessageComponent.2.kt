package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.Users
import com.intellij.openapi.editor.actions.IncrementalFindAction
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider
import com.intellij.ui.JBColor

import javax.swing.BorderFactory
import javax.swing.ScrollPaneConstants

import kotlinx.html.a
import kotlinx.html.b
import kotlinx.html.div
import kotlinx.html.p
import kotlinx.html.stream.createHTML

/**
 * Builds a read-only, non-focusable editor that shows the snippet file's text with the language's
 * highlighting.
 */
fun createSnippetEditor(snippetFile: LightVirtualFile, project: Project): EditorTextField {
    val language = snippetFile.language

    val editorField = EditorTextFieldProvider.getInstance()
        .getEditorField(
            language, project,
            listOf(
                EditorCustomization { editorEx: EditorEx ->
                    editorEx.settings.apply {
                        isLineNumbersShown = false
                        isLineMarkerAreaShown = false
                        isAutoCodeFoldingEnabled = false
                        isUseSoftWraps = false
                        isAnimatedScrolling = true
                        isBlinkCaret = false
                        isRightMarginShown = false
                        isShowIntentionBulb = false
                    }

                    editorEx.apply {
                        isViewer = true
                        isCaretVisible = false
                        isCaretEnabled = false
                        scrollPane.horizontalScrollBarPolicy =
                            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED

                        // Turns off incremental find for this editor.
                        putUserData(IncrementalFindAction.SEARCH_DISABLED, true)
                        isRendererMode = false

                        // When the theme defines no read-only background, the scheme's default
                        // background is used. Scroll pane and editor get the same color so no
                        // strip of another shade shows.
                        colorsScheme = EditorColorsManager.getInstance().schemeForCurrentUITheme.apply {
                            getColor(EditorColors.READONLY_BACKGROUND_COLOR).let { color ->
                                scrollPane.background = color ?: defaultBackground
                                backgroundColor = color ?: defaultBackground
                            }
                        }
                    }
                }
            )
        )

    // If the file has no view provider, the field keeps the document the provider created for it.
    return editorField.also { editor ->
        PsiManager.getInstance(project).findViewProvider(snippetFile)?.also {
            editor.document = it.document
        }

        // Viewer mode is set on the field as well as on the underlying editor.
        editor.isViewer = true
        editor.isFocusable = false

        editor.border = BorderFactory.createLineBorder(JBColor.GRAY.darker(), 1)

    }
}

// Greeting shown as the first message of a new chat.
private fun welcomeMessage(userToGreet: String = "Copilot user"): String =
    createHTML(prettyPrint = false).div {
        p {
            +"Hi "
            b { +"@$userToGreet" }
            +", how can I help you?"
        }
        p {
            +"I\u2019m powered by AI, so surprises and mistakes are possible. Make sure to verify any generated code or suggestions, and "
            a(href = "https://aka.ms/copilot-chat-jb-feedback") { +"share feedback" }
            +" so that we can learn and improve."
        }
    }

/**
 * Built once, with the default name, when this file is first loaded.
 */
val welcomeChatMessage = ChatMessage(
    Users.copilotUser,
    ChatMessageType.WELCOME,
    welcomeMessage(),
)
