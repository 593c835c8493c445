package com.github.cyvotia.chat.inline

/** Where the user opened an inline chat from; [value] is the telemetry name. */
enum class InlineChatEntryPoint(val value: String) {
    Intention("intention"),
    FloatingToolbar("floatingToolbar"),
    ContextMenu("contextMenu"),
    KeyboardShortcut("keyboardShortcut"),
    GutterIcon("gutterIcon"),
}
