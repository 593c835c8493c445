/*
 * Keeps a session's display name together with who set it. A user rename always applies and sets
 * the source to USER. A Copilot rename applies only when source.isNotUser() returns true. Both
 * rename methods change and return this same instance.
 */
package com.github.cyvotia.agent.session

class CopilotAgentSessionName(
  value: String,
  source: CopilotAgentSessionNameSource,
) {
  var value: String = value
    private set

  var source: CopilotAgentSessionNameSource = source
    private set

  fun renameByUser(newName: String): CopilotAgentSessionName {
    return apply { rename(newName, CopilotAgentSessionNameSource.USER) }
  }

  fun renameByCopilot(newName: String): CopilotAgentSessionName {
    return apply {
      if (source.isNotUser) {
        rename(newName, CopilotAgentSessionNameSource.COPILOT)
      }
    }
  }

  fun rename(newName: String, source: CopilotAgentSessionNameSource): Boolean {
    if (value == newName && this.source == source) return false
    this.value = newName
    this.source = source
    return true
  }
}
