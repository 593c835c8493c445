// Stand-in for the IntelliJ Platform's SettingsCategory: a plain host implementation, not the real platform.
package com.intellij.openapi.components

enum class SettingsCategory { TOOLS, SYSTEM, CODE, UI, KEYMAP, PLUGINS, OTHER }
