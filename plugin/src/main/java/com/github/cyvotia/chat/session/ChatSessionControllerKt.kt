/*
 * Turns agent RPC results into chat models: resolved skill resolutions become references grouped
 * by type, and a follow-up becomes a ChatFollowUp. toChatReferences feeds each resolution through
 * populateWithReferences into one shared map, then replaces every list with its deduplicated form.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.agent.rpc.FollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolution
import com.github.cyvotia.chat.message.ChatFollowUp

import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ReferenceType
import com.github.cyvotia.chat.utils.dedupe

fun List<SkillResolution>.toChatReferences(): Map<ReferenceType, MutableList<ChatReference>> {
    val resolvedReferences = filter { it.isResolved }
    val finalReferences = mutableMapOf<ReferenceType, MutableList<ChatReference>>()

    resolvedReferences.forEach {
        // Only files whose status is exactly "included" contribute their URIs; files with any
        // other status are dropped.
        val includedFiles = it.files
            ?.filter { file -> file.status == "included" }
            ?.map { file -> file.uri }

        finalReferences.populateWithReferences(ReferenceType.FILE, includedFiles)
        finalReferences.populateWithReferences(ReferenceType.LABEL, it.labels)
    }

    finalReferences.apply {
        forEach { (type, references) ->
            set(type, references.dedupe() as MutableList<ChatReference>)
        }
    }

    return finalReferences
}

private fun MutableMap<ReferenceType, MutableList<ChatReference>>.populateWithReferences(
    type: ReferenceType,
    resolutions: List<String>?
) {
    // Null or empty input returns early, so a type gets a map key only once it has at least one
    // reference.
    if (resolutions.isNullOrEmpty()) return

    getOrPut(type) { mutableListOf() }.apply {
        resolutions.forEach { resolution ->
            add(ChatReference(type, resolution))
        }
    }
}

fun FollowUp.toChatFollowUp(): ChatFollowUp {
    return ChatFollowUp(id, type, message)
}

/**
 * Wraps the single converted follow-up in a one-element list.
 */
fun FollowUp.toChatFollowUps(): List<ChatFollowUp> {
    return listOf(toChatFollowUp())
}
