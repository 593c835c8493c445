package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

/** A language by its id, as in the list of disabled languages. */
public record Language(@SerializedName("languageId") String languageId) {
}
