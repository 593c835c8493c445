// Stand-in for the IntelliJ Platform's CommonDataKeys: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object CommonDataKeys {
    @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
    @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
    @JvmField val HOST_EDITOR: DataKey<Editor> = DataKey.create("host.editor")
    @JvmField val EDITOR_EVEN_IF_INACTIVE: DataKey<Editor> = DataKey.create("editor.even.if.inactive")
    @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
    @JvmField val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
    /**
     * Typed Any in this stub, while the platform types this key as Navigatable.
     */
    @JvmField val NAVIGATABLE: DataKey<Any> = DataKey.create("Navigatable")
    @JvmField val CARET: DataKey<com.intellij.openapi.editor.Caret> = DataKey.create("caret")
}
