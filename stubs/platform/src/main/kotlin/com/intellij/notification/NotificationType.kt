// Stand-in for the IntelliJ Platform's NotificationType: a plain host implementation, not the real platform.
package com.intellij.notification

enum class NotificationType { IDE_UPDATE, INFORMATION, WARNING, ERROR }
