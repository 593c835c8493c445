/*
 * Names the conditions under which an inline chat editor action applies.
 */
package com.github.cyvotia.chat.inline

enum class ActionScope {
    INPUT_FOCUSED,
    INLINE_CHAT_FOCUSED,
    INLINE_CHAT_OPENED,
    ALWAYS
}
