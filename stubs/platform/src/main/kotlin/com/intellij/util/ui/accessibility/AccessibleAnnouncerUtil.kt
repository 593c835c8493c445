// Stand-in for the IntelliJ Platform's AccessibleAnnouncerUtil: a plain host implementation, not the real platform.
package com.intellij.util.ui.accessibility

import javax.accessibility.Accessible
import javax.accessibility.AccessibleContext

object AccessibleAnnouncerUtil {
    @JvmStatic fun isAnnouncingAvailable(): Boolean = true

    /** Announces [message] to assistive technology through the accessible context of [accessible]. */
    @JvmStatic fun announce(accessible: Accessible?, message: String?, interruptCurrentOutput: Boolean) {
        val ctx = accessible?.accessibleContext ?: return
        ctx.firePropertyChange(AccessibleContext.ACCESSIBLE_NAME_PROPERTY, null, message)
    }
}
