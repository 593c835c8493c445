// Stand-in for the IntelliJ Platform's TextDiffSettingsHolder: the settings a text diff viewer reads from its context; not the real platform.
package com.intellij.diff.tools.util.base

import com.intellij.openapi.util.Key

class TextDiffSettingsHolder {
    class TextDiffSettings {
        private var highlight = HighlightPolicy.BY_WORD
        private var ignore = IgnorePolicy.DEFAULT
        private var range = 4
        private var expand = true

        fun getHighlightPolicy(): HighlightPolicy = highlight
        fun setHighlightPolicy(policy: HighlightPolicy) { highlight = policy }
        fun getIgnorePolicy(): IgnorePolicy = ignore
        fun setIgnorePolicy(policy: IgnorePolicy) { ignore = policy }
        fun getContextRange(): Int = range
        fun setContextRange(value: Int) { range = value }
        fun isExpandByDefault(): Boolean = expand
        fun setExpandByDefault(value: Boolean) { expand = value }

        companion object {
            @JvmField val KEY: Key<TextDiffSettings> = Key.create("TextDiffSettings")
        }
    }
}
