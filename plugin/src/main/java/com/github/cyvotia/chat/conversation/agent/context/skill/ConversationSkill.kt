/*
 * Defines what every context skill provides: a string id, and a resolve method that returns a
 * context response or null. The interface also exposes a shared registry built from eight built-in
 * skills. Because the registry lives in the companion object, it is created once and shared by all
 * callers.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.files.RecentFilesSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.git.GitMetadataSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.labels.ProjectLabelsSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectMetadataSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.problems.ProblemsInActiveDocumentSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.runtime.RuntimeLogsSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.test.context.TestContextSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.test.failure.TestFailuresSkill

/**
 * One instance of each built-in skill is created when the companion initialises. Any state a skill
 * keeps is therefore shared by every use of the registry.
 */
interface ConversationSkill {
    /**
     * The identifier for this skill.
     */
    val id: String

    /**
     * Resolves the context of this skill, or null if none is available.
     */
    fun resolveSkill(): ConversationContextResponse?

    companion object {
        /**
         * Default registry with all built-in skills.
         */
        val registry: ConversationSkillRegistry = ConversationSkillRegistry(
                ProjectLabelsSkill(),
                ProjectMetadataSkill(),
                ProblemsInActiveDocumentSkill(),
                TestContextSkill(),
                TestFailuresSkill(),
                RuntimeLogsSkill(),
                RecentFilesSkill(),
                GitMetadataSkill(),
        )
    }
}
