/*
 * Two file categories, each carrying its lowercase string form.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

enum class RecentFileType(val str: String) {
    OPEN("open"),
    RECENT("recent")
}
