// Stand-in for the IntelliJ Platform's DiffViewerListener: told when a viewer has compared its sides again; not the real platform.
package com.intellij.diff.tools.util.base

abstract class DiffViewerListener {
    open fun onInit() {}
    open fun onDispose() {}
    open fun onBeforeRediff() {}
    open fun onAfterRediff() {}
}
