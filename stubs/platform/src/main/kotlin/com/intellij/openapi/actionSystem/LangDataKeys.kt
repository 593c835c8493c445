// Stand-in for the IntelliJ Platform's LangDataKeys: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object LangDataKeys {
    @JvmField val PROJECT: DataKey<Project> = CommonDataKeys.PROJECT
    @JvmField val EDITOR: DataKey<Editor> = CommonDataKeys.EDITOR
    @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = CommonDataKeys.VIRTUAL_FILE
    @JvmField val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = CommonDataKeys.VIRTUAL_FILE_ARRAY
    @JvmField val CONTEXT_COMPONENT: DataKey<java.awt.Component> = DataKey.create("contextComponent")
}
