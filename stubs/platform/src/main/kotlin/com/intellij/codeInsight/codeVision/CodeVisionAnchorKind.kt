// Stand-in for the IntelliJ Platform's CodeVisionAnchorKind: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision

/** Where a lens is shown: above its line (Top), at the line's end (Right), ... */
enum class CodeVisionAnchorKind { Top, Right, NearScroll, Default }
