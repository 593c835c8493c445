package com.intellij.openapi.editor
// Stand-in for the IntelliJ Platform's ScrollType: a plain host implementation, not the real platform.
enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }
