// Stand-in for the IntelliJ Platform's ComparisonPolicy: a plain host implementation, not the real platform.
package com.intellij.diff.comparison

enum class ComparisonPolicy { DEFAULT, TRIM_WHITESPACES, IGNORE_WHITESPACES }
