package com.github.cyvotia.agent.chatMode

import com.intellij.openapi.project.Project

/**
 * Factory function to create the main chat mode view model implementation.
 */
fun ChatModeViewModel(project: Project) = ChatModeViewModelImpl(project) as ChatModeViewModel
