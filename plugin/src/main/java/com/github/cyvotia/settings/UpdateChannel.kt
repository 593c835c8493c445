package com.github.cyvotia.settings

/**
 * The plugin release channel the update check follows. The settings dropdown lists the entries in
 * declaration order and shows their names.
 */
enum class UpdateChannel {
    Stable,
    Nightly,
}
