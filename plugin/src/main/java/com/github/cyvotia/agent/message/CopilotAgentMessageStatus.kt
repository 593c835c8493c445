/*
 * How a response ended: normally, cancelled by the user, filtered, or with an error.
 */
package com.github.cyvotia.agent.message

enum class CopilotAgentMessageStatus {
    OK,
    CANCELLED,
    FILTERED,
    ERROR,
    ;

    val isOk: Boolean get() = this == OK
}
