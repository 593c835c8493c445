package com.intellij.openapi.fileTypes
// Stand-in for the IntelliJ Platform's PlainTextLikeFileType: a plain host implementation, not the real platform.
interface PlainTextLikeFileType : FileType
