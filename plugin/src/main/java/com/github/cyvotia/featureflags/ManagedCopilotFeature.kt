package com.github.cyvotia.featureflags

/** The features an organisation can turn off for its members. */
enum class ManagedCopilotFeature { PROMPT_FILES, MCP, MCP_REGISTRY, CUSTOM_AGENT }
