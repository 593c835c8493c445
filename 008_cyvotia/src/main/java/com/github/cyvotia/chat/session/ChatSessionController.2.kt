package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.agent.rpc.FollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolution
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatFollowUps
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ReferenceType
import com.github.cyvotia.chat.utils.dedupe

/**
 * Keeps only resolved skills and groups their references by type. LinkedHashMap keeps types in
 * first-seen order, and each list is deduplicated only after every skill is merged.
 */
fun List<SkillResolution>.toChatReferences(): MutableMap<ReferenceType, MutableList<ChatReference>> =
    this.filter(SkillResolution::isResolved)
        .fold(LinkedHashMap()) { finalReferences, skillResolution ->
            val usedFiles =
                skillResolution.files
                    ?.filter { it.status == "included" }
                    ?.map { it.uri }

            // Only files with status "included" become references. A skill without files adds
            // nothing.
            finalReferences.populateWithReferences(ReferenceType.FILE, usedFiles)
            finalReferences.populateWithReferences(ReferenceType.LABEL, skillResolution.labels)

            finalReferences
        }
        .also {
            it.forEach { (type, references) ->
                it[type] = references.dedupe() as MutableList<ChatReference>
            }
        }

private fun MutableMap<ReferenceType, MutableList<ChatReference>>.populateWithReferences(
    type: ReferenceType,
    resolutions: List<String>?,
) {
    // Null or empty input adds no entry, so a type is present only with at least one reference.
    if (resolutions.isNullOrEmpty()) {
        return
    }

    this.putIfAbsent(type, mutableListOf())
    resolutions.forEach { resolution ->
        this[type]!!.add(ChatReference(ReferenceType.FILE, resolution))
    }
}

fun FollowUp.toChatFollowUp(): ChatFollowUp =
    ChatFollowUp(this.id, this.type, this.message)

fun List<FollowUp>.toChatFollowUps(): List<ChatFollowUp> =
    ChatFollowUps(this.map(FollowUp::toChatFollowUp))
