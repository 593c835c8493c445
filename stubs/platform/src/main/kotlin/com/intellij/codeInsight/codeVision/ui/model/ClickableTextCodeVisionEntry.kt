// Stand-in for the IntelliJ Platform's ClickableTextCodeVisionEntry: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision.ui.model

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.openapi.editor.Editor
import java.awt.event.MouseEvent
import javax.swing.Icon

/** A lens showing [text] that runs [onClick] when it is clicked. */
open class ClickableTextCodeVisionEntry @JvmOverloads constructor(
    val text: String,
    providerId: String,
    val onClick: (MouseEvent?, Editor) -> Unit = { _, _ -> },
    icon: Icon? = null,
    longPresentation: String = text,
    tooltip: String = "",
) : CodeVisionEntry(providerId, icon, longPresentation, tooltip)
