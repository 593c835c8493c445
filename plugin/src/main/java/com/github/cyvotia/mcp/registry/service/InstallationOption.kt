package com.github.cyvotia.mcp.registry.service

import com.google.gson.JsonObject

/** One way to install a registry server (a remote endpoint or a package), with the mcp.json entry it writes. */
data class InstallationOption(
    val id: String,
    val displayName: String,
    val config: JsonObject,
    val isDefault: Boolean,
)
