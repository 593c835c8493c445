// Stand-in for the IntelliJ Platform's LogLevel: a plain host implementation, not the real platform.
package com.intellij.openapi.diagnostic

enum class LogLevel { ALL, TRACE, DEBUG, INFO, WARNING, ERROR, OFF }
