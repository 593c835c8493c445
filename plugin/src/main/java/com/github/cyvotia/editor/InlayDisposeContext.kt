/*
 * Why shown completion inlays are removed: the user dismissed them, typed over them, moved the
 * caret away, the editor or its settings changed, or they were applied.
 */
package com.github.cyvotia.editor

enum class InlayDisposeContext {
    UserAction,
    IdeCompletion,
    CaretChange,
    SelectionChange,
    SettingsChange,
    Cycling,
    TypingAsSuggested,
    Typing,
    Applied,
}
