// Stand-in for the IntelliJ Platform's FrameDiffTool: a diff tool whose viewer is a component; not the real platform.
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface FrameDiffTool {
    fun createComponent(context: DiffContext, request: SimpleDiffRequest): DiffViewer

    interface DiffViewer : Disposable {
        val component: JComponent
        val preferredFocusedComponent: JComponent?
        fun init()
    }
}
