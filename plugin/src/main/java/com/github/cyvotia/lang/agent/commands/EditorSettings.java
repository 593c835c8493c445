/*
 * Builds the settings payload for the agent from application-wide state, the MCP and instruction
 * services, and one project's workspace settings. basedOn creates a fresh instance, copies the
 * completion flags and disabled languages, and chooses proxy settings. It then assembles the
 * nested github tree and finally sets http, telemetry and enterprise auth. Lombok's @Data supplies
 * the setters it uses, and @SerializedName maps each field to its JSON key.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.copilotInstructions.service.CopilotInstructionsConfigurationService;
import com.github.cyvotia.mcp.service.McpConfigurationService;
import com.github.cyvotia.settings.CopilotApplicationState;
import com.github.cyvotia.settings.CopilotWorkspaceSettings;
import com.github.cyvotia.util.ApplicationUtil;
import com.google.gson.annotations.SerializedName;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Data;

@Data
public class EditorSettings {
    @Nullable
    @SerializedName("showEditorCompletions")
    Boolean showEditorCompletions;

    @Nullable
    @SerializedName("enableAutoCompletions")
    Boolean enableAutoCompletions;

    @SerializedName("disabledLanguages")
    final List<Language> disabledLanguages = new ArrayList<>();

    @Nullable
    @SerializedName("http")
    AgentHttpSettings http;

    @Nullable
    @SerializedName("telemetry")
    TelemetrySettings telemetry;

    /**
     * The JSON key contains a hyphen, which a Java field name cannot, so this mapping relies on
     * the annotation.
     */
    @Nullable
    @SerializedName("github-enterprise")
    AuthProviderSettings githubEnterprise;

    @Nullable
    @SerializedName("github")
    GitHubSettings github;

    /**
     * Passes a null project, so workspace file locations come from whatever project
     * findCurrentProject returns, if any.
     */
    public static EditorSettings basedOn(CopilotApplicationState settings) {
        return basedOn(settings, null);
    }

    public static EditorSettings basedOn(CopilotApplicationState settings, @Nullable Project project) {
        var agentSettings = new EditorSettings();

        agentSettings.setShowEditorCompletions(settings.isShowIdeCompletions());
        agentSettings.setEnableAutoCompletions(settings.enableCompletions);

        settings.getLanguageAllowList()
                .getDisabledLanguageIds()
                .forEach(agentSettings::addDisabledLanguage);

        // With a custom proxy enabled, host, port, auth flag, login and password are all passed
        // on; otherwise platform proxy settings are used, and either way the Kerberos principal is
        // applied afterwards.
        var httpSettings = settings.customHttpProxyEnabled
                ? AgentHttpSettings.fromCustomSettings(
                settings.customHttpProxyHost,
                settings.customHttpProxyPort,
                settings.customHttpProxyAuthEnabled,
                settings.customHttpProxyLogin,
                settings.customHttpProxyPassword)
                : AgentHttpSettings.fromPlatform();

        httpSettings.setProxyKerberosServicePrincipal(settings.kerberosServicePrincipal);

        var mcpConfiguration =
                McpConfigurationService.Companion.getInstance().getMcpServersConfigurationFromFile();

        var instructionsConfiguration =
                CopilotInstructionsConfigurationService.Companion.getInstance();

        // Global instruction and prompt files are reduced to name and content pairs; empty sources
        // give empty lists, not null.
        var globalInstructionFiles = instructionsConfiguration
                .getAllGlobalInstructionFiles()
                .stream()
                .map(file -> new GlobalInstructionFile(file.getFileName(), file.getContent()))
                .collect(Collectors.toList());

        var globalPromptFiles = instructionsConfiguration
                .getAllGlobalPromptFiles()
                .stream()
                .map(file -> new GlobalPromptFile(file.getFileName(), file.getContent()))
                .collect(Collectors.toList());

        // These remain null when no project is found or it has no base path, and are then passed
        // to CopilotSettings as null.
        WorkspaceFileLocations instructionFileLocations = null;
        WorkspaceFileLocations promptFileLocations = null;

        // An explicit project takes precedence; the fallback lookup may itself return null.
        var targetProject = project != null ? project : ApplicationUtil.findCurrentProject();
        if (targetProject != null) {
            var basePath = targetProject.getBasePath();
            if (basePath != null) {
                // The base path is turned into a file: URI string, which both location sets below
                // share as their workspace key.
                var workspaceUri = new File(basePath).toURI().toString();
                var workspaceState = CopilotWorkspaceSettings.settings(targetProject);

                var instructionLocations = workspaceState.getInstructionFileLocations();
                instructionFileLocations = new WorkspaceFileLocations(workspaceUri, instructionLocations);

                var promptLocs = workspaceState.getPromptFileLocations();
                promptFileLocations = new WorkspaceFileLocations(workspaceUri, promptLocs);
            }
        }

        // CopilotSettings takes its values by position: fetch strategy, completion model, agent
        // settings, MCP content, two instruction contents, global files, then workspace locations.
        // Terminal rules are copied into a LinkedHashMap that keeps the source's order. Edit rules
        // become FileSafetyRule objects of pattern, auto-approve flag and description before
        // fromStructuredFormat receives them.
        agentSettings.setGithub(new GitHubSettings(
                new CopilotSettings(
                        settings.fetchStrategy,
                        settings.selectedCompletionModel,
                        new CopilotAgentSettings(
                                settings.toolConfirmAutoApprove,
                                settings.trustToolAnnotations,
                                settings.enableSkills,
                                settings.maxToolCallingLoop,
                                new CopilotToolsSettings(
                                        new CopilotTerminalSettings(new LinkedHashMap<>(settings.getTerminalAutoApproveRules())),
                                        CopilotEditSettings.fromStructuredFormat(
                                                settings.getEditAutoApproveRules().stream()
                                                        .map(rule -> new FileSafetyRule(rule.getPattern(), rule.isAutoApprove(), rule.getDescription()))
                                                        .collect(Collectors.toList()))
                                )
                        ),
                        mcpConfiguration.getContent(),
                        instructionsConfiguration.getCopilotInstructionsFromFile().getContent(),
                        instructionsConfiguration.getGitCommitInstructionsFromFile().getContent(),
                        globalInstructionFiles,
                        globalPromptFiles,
                        instructionFileLocations,
                        promptFileLocations
                )
        ));

        agentSettings.setHttp(httpSettings);

        // Telemetry becomes ALL when enabled and OFF otherwise.
        agentSettings.setTelemetry(TelemetrySettings.fromEnabled(settings.enableTelemetry));

        // Enterprise auth settings are derived by AuthProviderSettings from the same application
        // state.
        agentSettings.setGithubEnterprise(AuthProviderSettings.basedOn(settings));

        return agentSettings;
    }

    /**
     * Ids are not checked for duplicates, so adding one twice sends it twice.
     */
    public void addDisabledLanguage(String languageId) {
        disabledLanguages.add(new Language(languageId));
    }

}
