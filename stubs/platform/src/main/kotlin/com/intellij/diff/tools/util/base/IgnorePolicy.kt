// Stand-in for the IntelliJ Platform's IgnorePolicy: which whitespace a comparison ignores; not the real platform.
package com.intellij.diff.tools.util.base

import com.intellij.diff.comparison.ComparisonPolicy

enum class IgnorePolicy(val comparisonPolicy: ComparisonPolicy) {
    DEFAULT(ComparisonPolicy.DEFAULT),
    TRIM_WHITESPACES(ComparisonPolicy.TRIM_WHITESPACES),
    IGNORE_WHITESPACES(ComparisonPolicy.IGNORE_WHITESPACES),
}
