// Stand-in for the IntelliJ Platform's ImaginaryEditor: a plain host implementation, not the real platform.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor

/** An editor without a UI, used for headless edits; the host creates none. */
abstract class ImaginaryEditor : Editor
