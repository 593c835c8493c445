/*
 * Gives the console component from the environment's reusable content, or null if any link is
 * absent.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.intellij.execution.runners.ExecutionEnvironment

import javax.swing.JComponent

internal suspend inline fun ExecutionEnvironment.executionConsoleComponent(): JComponent? =
    contentToReuse?.executionConsole?.component
