package com.intellij.openapi.command
// Stand-in for the IntelliJ Platform's UndoConfirmationPolicy: a plain host implementation, not the real platform.
enum class UndoConfirmationPolicy { DEFAULT, REQUEST_CONFIRMATION, DO_NOT_REQUEST_CONFIRMATION }
