package com.github.cyvotia.diff

/**
 * How an agent's file edits are shown: in the editor, with inline added/removed blocks, or in the IDE's
 * own side-by-side diff window.
 */
enum class DiffMode {
    INLINE,
    BUILT_IN,
}
