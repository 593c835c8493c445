package com.github.cyvotia.agent.edit.session.persistence.nitrite.entity

/** An edit session's name as the Nitrite store keeps it: the text and who gave it (`user` or `copilot`). */
data class NtEditSessionName(var name: String = "", var source: String = "")
