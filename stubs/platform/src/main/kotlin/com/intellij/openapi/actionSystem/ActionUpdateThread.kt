// Stand-in for the IntelliJ Platform's ActionUpdateThread: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

enum class ActionUpdateThread { BGT, EDT, OLD_EDT }
