package com.github.cyvotia.agent.edit.session.persistence

import com.google.gson.Gson

/** What is stored of a working-set file: the content an answer proposed, null once kept or undone. */
data class PersistedWorkingSetItemState(val updatedContent: String? = null)

fun PersistedWorkingSetItemState.serializeWorkingSetItemState(): String = Gson().toJson(this)

fun deserializeWorkingSetItemState(json: String?): PersistedWorkingSetItemState =
    json?.let { Gson().fromJson(it, PersistedWorkingSetItemState::class.java) } ?: PersistedWorkingSetItemState()
