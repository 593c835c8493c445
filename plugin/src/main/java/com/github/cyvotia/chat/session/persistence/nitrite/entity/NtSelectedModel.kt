package com.github.cyvotia.chat.session.persistence.nitrite.entity

import org.dizitart.no2.repository.annotations.Entity
import org.dizitart.no2.repository.annotations.Id

/** The model chosen for one chat scope (the scope's string form). */
@Entity("chat-selected-models")
data class NtSelectedModel(
    @Id var scope: String? = null,
    var modelName: String? = null,
)
