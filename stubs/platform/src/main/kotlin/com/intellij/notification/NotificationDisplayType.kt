// Stand-in for the IntelliJ Platform's NotificationDisplayType: a plain host implementation, not the real platform.
package com.intellij.notification

enum class NotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }
