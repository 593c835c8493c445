// Stand-in for the IntelliJ Platform's Anchor: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

enum class Anchor { FIRST, LAST, BEFORE, AFTER }
