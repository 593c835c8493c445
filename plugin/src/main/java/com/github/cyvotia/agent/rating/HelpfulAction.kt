/*
 * Binds the shared rating toggle to the HELPFUL rating, with localized label and description and
 * Like icons for the plain and selected states.
 */
package com.github.cyvotia.agent.rating

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.ChatMessageRating

class HelpfulAction :
    RatingAction(
        CopilotBundle.get("copilot.chat.message.helpful"),
        CopilotBundle.get("copilot.chat.message.helpful.description"),
        CopilotIcons.Like,
        CopilotIcons.LikeSelected,
        ChatMessageRating.HELPFUL,
    )
