/*
 * Tags a file as open or recently closed, each with a string label.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

enum class RecentFileType(val str: String) {
    OPEN("open"),
    RECENT("recent")
}
