// Stand-in for the IntelliJ Platform's CompletionType: a plain host implementation, not the real platform.
package com.intellij.codeInsight.completion

enum class CompletionType { BASIC, SMART, CLASS_NAME }
