/*
 * Collects the given follow-ups, in argument order, into a read-only list.
 */
@file:JvmName("FollowUpKt")

package com.github.cyvotia.chat.conversation.agent.rpc

fun FollowUps(vararg followUps: FollowUp): List<FollowUp> = listOf(*followUps)
