package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's FileEditorState: a plain host implementation, not the real platform.
interface FileEditorState {
    fun canBeMergedWith(otherState: FileEditorState, level: FileEditorStateLevel): Boolean = false
    companion object {
        @JvmField val INSTANCE: FileEditorState = object : FileEditorState {}
    }
}
