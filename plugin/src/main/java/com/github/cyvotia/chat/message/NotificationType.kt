/*
 * Selects which icon and text colour a notification uses.
 */
package com.github.cyvotia.chat.message

enum class NotificationType {
    INFO,
    ERROR
}
