// Stand-in for the IntelliJ Platform's Side: the left or right side of a two-sided diff; not the real platform.
package com.intellij.diff.util

enum class Side { LEFT, RIGHT }
