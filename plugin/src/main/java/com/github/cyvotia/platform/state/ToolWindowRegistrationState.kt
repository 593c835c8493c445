package com.github.cyvotia.platform.state

import com.intellij.openapi.components.BaseState

/**
 * Which tool windows were already shown once, by id.
 */
class ToolWindowRegistrationState : BaseState() {
    var panelsShown by map<String, Boolean>()
}
