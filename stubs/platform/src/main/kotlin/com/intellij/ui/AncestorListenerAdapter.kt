// Stand-in for the IntelliJ Platform's AncestorListenerAdapter: a plain host implementation, not the real platform.
package com.intellij.ui

import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

/** An [AncestorListener] with empty methods, to override only what is needed. */
abstract class AncestorListenerAdapter : AncestorListener {
    override fun ancestorAdded(event: AncestorEvent?) {}
    override fun ancestorRemoved(event: AncestorEvent?) {}
    override fun ancestorMoved(event: AncestorEvent?) {}
}
