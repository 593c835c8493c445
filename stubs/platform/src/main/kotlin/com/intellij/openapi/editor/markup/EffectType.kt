package com.intellij.openapi.editor.markup
// Stand-in for the IntelliJ Platform's EffectType: a plain host implementation, not the real platform.
enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, ROUNDED_BOX, STRIKEOUT, BOLD_DOTTED_LINE, SEARCH_MATCH, BOLD_LINE_UNDERSCORE }
