// Stand-in for the IntelliJ Platform's CodeVisionEntry: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision

import javax.swing.Icon

/** One lens: its text ([longPresentation]) from the provider [providerId]. */
abstract class CodeVisionEntry(val providerId: String, val icon: Icon?, val longPresentation: String, val tooltip: String)
