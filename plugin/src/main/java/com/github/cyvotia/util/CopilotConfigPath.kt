package com.github.cyvotia.util

import com.github.cyvotia.mcp.service.McpConfigurationService
import java.nio.file.Path

/** The folder of the global configuration files: mcp.json and the global instruction and prompt files. */
val copilotConfigPath: Path
    get() = McpConfigurationService.getInstance().getConfigPath().toPath()
