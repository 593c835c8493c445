/*
 * Turns skill resolutions into chat references grouped by type. Only resolved entries count: their
 * files with status "included" become FILE references by URI, and their labels become LABEL
 * references. Each type's list then goes through dedupe.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ReferenceType
import com.github.cyvotia.chat.utils.dedupe

fun SkillResolutions(vararg skillResolutions: SkillResolution): List<SkillResolution> {
    return listOf(*skillResolutions)
}

fun List<SkillResolution>.toReferences(): Set<String> {
    // Returns the URI strings of the FILE group as a set. The result is empty when no resolved
    // entry gave an included file.
    return toChatReferences()[ReferenceType.FILE]?.filter { it.type == ReferenceType.FILE }?.map { it.value }?.toSet()
        ?: emptySet()
}

fun List<SkillResolution>.toChatReferences(): Map<ReferenceType, MutableList<ChatReference>> {
    val resolvedReferences = this.filter { it.isResolved }
    val finalReferences: MutableMap<ReferenceType, MutableList<ChatReference>> = mutableMapOf()

    for (skillResolution in resolvedReferences) {
        val usedFiles = skillResolution.files?.filter { it.status == "included" }?.map { it.uri }

        populateWithReferences(finalReferences, ReferenceType.FILE, usedFiles)
        populateWithReferences(finalReferences, ReferenceType.LABEL, skillResolution.labels)
    }

    // Replacing values for keys that already exist does not change the key set, so the map can be
    // updated while it is being iterated.
    finalReferences.forEach { (type, resolutions) ->
        finalReferences[type] = dedupe(resolutions) as MutableList<ChatReference>
    }

    return finalReferences
}

private fun populateWithReferences(
    finalReferences: MutableMap<ReferenceType, MutableList<ChatReference>>,
    type: ReferenceType,
    resolutions: List<String>?,
) {
    // A null or empty list returns before any key is created. The map therefore holds only types
    // with at least one reference.
    if (resolutions.isNullOrEmpty()) {
        return
    } else if (!finalReferences.containsKey(type)) {
        finalReferences[type] = mutableListOf()
    }

    resolutions.forEach {
        finalReferences[type]!!.add(ChatReference(type, it))
    }
}
