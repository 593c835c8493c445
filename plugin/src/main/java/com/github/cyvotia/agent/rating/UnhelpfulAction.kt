/*
 * Supplies the UNHELPFUL variant of the rating toggle, with localized text and Dislike icons;
 * pressing it again clears the rating to UNRATED.
 */
package com.github.cyvotia.agent.rating

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.ChatMessageRating

class UnhelpfulAction :
    RatingAction(
        CopilotBundle.get("copilot.chat.message.unhelpful"),
        CopilotBundle.get("copilot.chat.message.unhelpful.description"),
        CopilotIcons.Dislike,
        CopilotIcons.DislikeSelected,
        ChatMessageRating.UNHELPFUL,
    )
