/*
 * Defines the contract for context skills: each reports an id and resolves to a context response
 * or null. The companion holds one shared registry, built once from nine skill instances the first
 * time the companion is accessed.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.github.cyvotia.chat.conversation.agent.context.skill.build.BuildLogsSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.CurrentEditorSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.files.RecentFilesSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.git.GitMetadataSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.labels.ProjectLabelsSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.problems.ProblemsInActiveDocumentSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.runtime.RuntimeLogsSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.test.context.TestContextSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.test.failure.TestFailuresSkill

/**
 * Conversation skills. Each skill
 * defines a skill id that maps to an instance
 * capable of resolving the requested context.
 */
interface ConversationSkill {
    /**
     * Returns the identifier that tells this skill apart from the other skills passed to the
     * registry.
     */
    fun getId(): String
    /**
     * Returns null when the skill has nothing to contribute, so every caller must handle a missing
     * response.
     */
    fun resolveSkill(): ConversationContextResponse?
    companion object {
        // Each skill here is constructed once and shared by all callers, so a new skill is added
        // by listing its instance in this array.
        val registry = ConversationSkillRegistry(
            arrayOf(
                ProjectLabelsSkill(),
                CurrentEditorSkill(),
                ProblemsInActiveDocumentSkill(),
                TestContextSkill(),
                TestFailuresSkill(),
                BuildLogsSkill(),
                RuntimeLogsSkill(),
                RecentFilesSkill(),
                GitMetadataSkill(),
            )
        )
    }
}
