/*
 * Pairs two editor logical positions as a range's start and end.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.editor.LogicalPosition

data class LogicalPositionRange(val start: LogicalPosition, val end: LogicalPosition)
