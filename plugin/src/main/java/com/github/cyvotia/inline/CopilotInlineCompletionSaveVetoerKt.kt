/*
 * Declares the document flag that vetoes saving while it is set.
 */
@file:JvmName("CopilotInlineCompletionSaveVetoerKt")

package com.github.cyvotia.inline

import com.intellij.openapi.util.Key

internal val KEY: Key<Boolean> = Key.create("copilot.inline.docSaveVeto")
