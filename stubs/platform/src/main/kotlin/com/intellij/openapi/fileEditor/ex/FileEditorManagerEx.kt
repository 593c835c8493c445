package com.intellij.openapi.fileEditor.ex
// Stand-in for the IntelliJ Platform's FileEditorManagerEx: a plain host implementation, not the real platform.
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

abstract class FileEditorManagerEx : FileEditorManager() {
    companion object {
        @JvmStatic fun getInstanceEx(project: Project): FileEditorManagerEx = FileEditorManager.getInstance(project) as FileEditorManagerEx
        @JvmStatic fun getInstanceExIfCreated(project: Project): FileEditorManagerEx? = getInstanceEx(project)
    }
}
