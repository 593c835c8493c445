/*
 * Reads on/off feature flags, looking first at a JVM system property and then, optionally, at an
 * environment variable whose name is derived from the property name.
 */
package com.github.cyvotia.configuration

import java.util.Locale

object Configuration {
  const val CHAT_DEBUG_TOOLS = "github.copilot.advanced.debug.conversation.tools"

  const val INLINE_CHAT = "github.copilot.feature.inline.chat"

  fun isChatDebugToolsEnabled(checkEnvironment: Boolean = true) =
    get(CHAT_DEBUG_TOOLS, checkEnvironment).equals("true", ignoreCase = true)

  fun isInlineChatEnabled(checkEnvironment: Boolean = true) =
    get(INLINE_CHAT, checkEnvironment).equals("true", ignoreCase = true)


  fun get(propertyName: String, checkEnvironment: Boolean = true): String {
    val fromProperty = System.getProperty(propertyName)
    val fromEnv = if (checkEnvironment) System.getenv(convertPropertyToEnv(propertyName)) else null

    // A set system property wins over the environment, and a flag found in neither reads as
    // "false".
    return fromProperty ?: fromEnv ?: "false"
  }

  /**
   * For example, "github.copilot.feature.inline.chat" becomes
   * "GITHUB_COPILOT_FEATURE_INLINE_CHAT"; Locale.ROOT keeps the uppercasing independent of the
   * default locale.
   */
  fun convertPropertyToEnv(propertyName: String): String {
    return propertyName.split(".").joinToString("_") { it.uppercase(Locale.ROOT) }
  }
}
