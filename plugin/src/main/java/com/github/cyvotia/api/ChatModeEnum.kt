/*
 * Defines the two chat modes, Ask and Agent, as enum constants.
 */
package com.github.cyvotia.api

enum class ChatModeEnum {
	Ask, Agent
}
