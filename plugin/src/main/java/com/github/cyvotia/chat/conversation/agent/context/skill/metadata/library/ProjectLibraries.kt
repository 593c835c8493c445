/*
 * Names a mutable list of ProjectLibrary and gives a factory for an empty one.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library

typealias ProjectLibraries = MutableList<ProjectLibrary>

fun ProjectLibraries(): ProjectLibraries = mutableListOf()
