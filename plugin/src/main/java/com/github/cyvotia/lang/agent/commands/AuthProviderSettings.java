/*
 * Builds the provider entry of setEditorInfo from the application settings.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.settings.CopilotApplicationState;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The authentication provider URL (GitHub Enterprise); null when none is set. */
public record AuthProviderSettings(@SerializedName("url") @Nullable String url) {

    public static @Nullable AuthProviderSettings basedOn(@NotNull CopilotApplicationState settings) {
        var url = settings.authenticationProvider;
        // A blank URL counts as unset, so null is sent instead of an entry with an empty URL.
        return url == null || url.isBlank() ? null : new AuthProviderSettings(url);
    }
}
