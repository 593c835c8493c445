// Stand-in for the IntelliJ Platform's OptionsBundle: a plain host implementation, not the real platform.
package com.intellij.openapi.options

/** The platform's option page names; the host has no bundle file, so the key's own text is answered. */
object OptionsBundle {
    private val known = mapOf(
        "configurable.group.tools.settings.display.name" to "Tools",
        "configurable.group.appearance.settings.display.name" to "Appearance & Behavior",
        "configurable.group.editor.settings.display.name" to "Editor",
        "configurable.group.language.settings.display.name" to "Languages & Frameworks",
        "keymap.display.name" to "Keymap",
    )

    @JvmStatic
    fun message(key: String, vararg params: Any?): String = known[key] ?: key
}
