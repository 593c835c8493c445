package com.github.cyvotia.chat.session.persistence

/**
 * The IDE and plugin a stored conversation was written with.
 */
interface Client {
    val editorName: String
    val editorVersion: String
    val editorPluginVersion: String
}
