// Stand-in for the IntelliJ Platform's PlatformCoreDataKeys: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.fileEditor.FileEditor

object PlatformCoreDataKeys {
    @JvmField val FILE_EDITOR: DataKey<FileEditor> = DataKey.create("fileEditor")
}
