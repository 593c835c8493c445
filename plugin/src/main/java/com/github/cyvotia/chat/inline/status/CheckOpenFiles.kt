package com.github.cyvotia.chat.inline.status

import com.github.cyvotia.platform.utils.getUri
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/** Hands each file open in [project]'s editors to [service] for its inline chat check. */
class CheckOpenFiles(private val project: Project, private val service: CachingStatusService) : () -> Unit {
    override fun invoke() {
        FileEditorManager.getInstance(project).openFiles.forEach { service.checkFile(it.getUri()) }
    }
}
