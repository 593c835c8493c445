package com.github.cyvotia.diff

/** Whether a line of a diff is kept, added by the new content or removed from the old one. */
enum class DiffLineType { UNCHANGED, ADDED, REMOVED }
