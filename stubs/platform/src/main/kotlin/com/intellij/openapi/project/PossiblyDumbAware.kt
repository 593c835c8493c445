// Stand-in for the IntelliJ Platform's PossiblyDumbAware: a plain host implementation, not the real platform.
package com.intellij.openapi.project

interface PossiblyDumbAware {
    fun isDumbAware(): Boolean = this is DumbAware
}
