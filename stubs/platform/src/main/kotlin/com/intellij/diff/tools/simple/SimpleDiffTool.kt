// Stand-in for the IntelliJ Platform's SimpleDiffTool: the side-by-side text diff; not the real platform.
package com.intellij.diff.tools.simple

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.SimpleDiffRequest

class SimpleDiffTool : FrameDiffTool {
    override fun createComponent(context: DiffContext, request: SimpleDiffRequest): FrameDiffTool.DiffViewer = SimpleDiffViewer(context, request)

    companion object {
        @JvmField val INSTANCE = SimpleDiffTool()
    }
}
