package com.github.cyvotia.mcp.service

import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem

/** Opens the MCP configuration file (mcp.json) in the editor of the current project. */
class McpFileService {
    fun openFile() {
        val project = ApplicationUtil.findCurrentProject() ?: return
        val file = McpConfigurationService.getInstance().getConfigFile()
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file) ?: return
        FileEditorManager.getInstance(project).openFile(virtualFile, true)
    }
}
