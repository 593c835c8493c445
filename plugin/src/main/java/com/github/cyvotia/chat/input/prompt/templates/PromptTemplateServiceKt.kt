/*
 * Ranks prompt templates against typed text case-insensitively, each appearing once.
 */
@file:JvmName("PromptTemplateServiceKt")

package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

// Ordered by relevance: command prefix, command substring, description prefix, description substring.
internal fun Map<String, ConversationPromptTemplate>.filterCommands(filter: String): List<ConversationPromptTemplate> {

  // Keys are template ids, the command names matched here.
  val commandStartsWith = this.filter { it.key.startsWith(filter, true) }
    .values.toSet()
  val commandContains = this.filter { it.key.contains(filter, true) }
    .values.toSet()
  val descriptionStartsWith = this.filter { it.value.description.startsWith(filter, true) }
    .values.toSet()
  val descriptionContains = this.filter { it.value.description.contains(filter, true) }
    .values.toSet()

  // Set unions keep first-seen order, so a template lands in its best bucket; filter "ex": key
  // "explain" comes first, while key "fix" described "Fix and explain" comes last.
  return commandStartsWith
    .union(commandContains)
    .union(descriptionStartsWith)
    .union(descriptionContains)
    .toList()
}
