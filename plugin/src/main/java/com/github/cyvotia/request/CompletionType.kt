/*
 * The kind of completion a request asks for: ghost text in the editor, or the list shown in the
 * completions panel.
 */
package com.github.cyvotia.request

enum class CompletionType {
    GhostText,
    Panel,
}
