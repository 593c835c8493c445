package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import lombok.Value;

/**
 * An action of window/showMessageRequest; the chosen one is the answer.
 */
@Value
public class MessageActionItem {
    @SerializedName("title")
    String title;
}
