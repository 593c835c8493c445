/*
 * Builds the settings payload for the agent from the application state. Gson takes the JSON key
 * names from the annotations, and Lombok generates the accessors.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.settings.CopilotApplicationState;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.Getter;

@Data
public class EditorSettings {
    @Nullable
    @SerializedName(value = "showEditorCompletions")
    Boolean showEditorCompletions;

    @Nullable
    @SerializedName(value = "enableAutoCompletions")
    Boolean enableAutoCompletions;

    @SerializedName(value = "disabledLanguages")
    @Getter
    final List<Language> disabledLanguages = new ArrayList<>();

    @Nullable
    @SerializedName(value = "http")
    AgentHttpSettings http;

    @Nullable
    @SerializedName(value = "github-enterprise")
    AuthProviderSettings githubEnterprise;

    @Nullable
    @SerializedName(value = "github")
    GitHubSettings github;

    public static EditorSettings basedOn(CopilotApplicationState settings) {
        var agentSettings = new EditorSettings();
        agentSettings.setShowEditorCompletions(settings.isShowIdeCompletions());
        agentSettings.setEnableAutoCompletions(settings.enableCompletions);

        // Each disabled language id becomes one Language entry, in the order the allow list
        // returns them.
        settings
                .getLanguageAllowList()
                .getDisabledLanguageIds()
                .forEach(agentSettings::addDisabledLanguage);

        var httpSettings = AgentHttpSettings.fromPlatform();
        httpSettings.setProxyKerberosServicePrincipal(settings.kerberosServicePrincipal);
        // Only fetchStrategy is filled in; the other nine CopilotSettings components are passed as
        // null.
        agentSettings.setGithub(new GitHubSettings(new CopilotSettings(settings.fetchStrategy, null, null, null, null, null, null, null, null, null)));
        agentSettings.setHttp(httpSettings);
        agentSettings.setGithubEnterprise(AuthProviderSettings.basedOn(settings));

        return agentSettings;
    }

    public void addDisabledLanguage(String languageId) {
        disabledLanguages.add(new Language(languageId));
    }
}
