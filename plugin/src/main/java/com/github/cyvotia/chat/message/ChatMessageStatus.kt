/*
 * Gives the outcome of a message; isOk is true only for OK.
 */
package com.github.cyvotia.chat.message

enum class ChatMessageStatus {
  OK,
  ERROR,
  FILTERED,
  CANCELLED,
  ;

  fun isOk(): Boolean = this == OK
}
