// Stand-in for the IdeaVim plugin's VimPlugin: a plain host implementation, not the real platform.
package com.maddyhome.idea.vim

/** Whether Vim emulation is on (off unless switched on); the host editor then starts in normal mode (see CommandStateHelper). */
object VimPlugin {
    @Volatile
    private var enabled: Boolean = java.lang.Boolean.getBoolean("idea.host.vim.enabled")

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
