// Stand-in for the IntelliJ Platform's PlatformDataKeys: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.fileEditor.FileEditor

object PlatformDataKeys {
    @JvmField val LAST_ACTIVE_FILE_EDITOR: DataKey<FileEditor> = DataKey.create("lastActiveFileEditor")
}
