package com.intellij.diff.contents
// Stand-in for the IntelliJ Platform's diff contents: one side of a diff, held in a document; not the real platform.
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType

interface DiffContent

open class DocumentContent(val document: Document, val contentType: FileType?) : DiffContent
