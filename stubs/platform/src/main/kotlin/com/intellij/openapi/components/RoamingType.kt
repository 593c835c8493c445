// Stand-in for the IntelliJ Platform's RoamingType: a plain host implementation, not the real platform.
package com.intellij.openapi.components

enum class RoamingType { DISABLED, LOCAL, PER_OS, DEFAULT }
