/*
 * Factories that build Client descriptions of the editor and the plugin.
 */
@file:JvmName("ClientKt")

package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.CopilotPlugin

fun Client(): Client {
    return Client({ CopilotPlugin.getReadableEditorName() }, { CopilotPlugin.getEditorVersion() }, { CopilotPlugin.getVersion() })
}

fun Client(editorName: () -> String, editorVersion: () -> String, editorPluginVersion: () -> String): Client {
    return object : Client {
        /**
         * Each supplier runs once, at construction, and the values never change after that.
         */
        override val editorName: String = editorName()
        override val editorVersion: String = editorVersion()
        override val editorPluginVersion: String = editorPluginVersion()
    }
}
