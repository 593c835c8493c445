// Stand-in for the IntelliJ Platform's Constraints: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

class Constraints(@JvmField val myAnchor: Anchor, @JvmField val myRelativeToActionId: String?) {
    companion object {
        @JvmField val FIRST = Constraints(Anchor.FIRST, null)
        @JvmField val LAST = Constraints(Anchor.LAST, null)
    }
}
