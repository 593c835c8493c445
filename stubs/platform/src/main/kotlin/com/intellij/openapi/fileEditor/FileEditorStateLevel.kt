package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's FileEditorStateLevel: a plain host implementation, not the real platform.
enum class FileEditorStateLevel { FULL, UNDO, NAVIGATION }
