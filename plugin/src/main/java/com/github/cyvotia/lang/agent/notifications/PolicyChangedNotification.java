/*
 * Carries the flags of a "policy/didChange" notification as five booleans, each mapped by Gson
 * from its own JSON key; Lombok's @Data generates the accessors, equals and hashCode.
 */
package com.github.cyvotia.lang.agent.notifications;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import org.jetbrains.annotations.NotNull;

@Data
public class PolicyChangedNotification {
     public static final @NotNull String NAME = "policy/didChange";

  /**
   * Gson treats each dotted key as one literal member name, not as a path into nested objects.
   */
  @SerializedName("mcp.contributionPoint.enabled") boolean mcpContributionPointEnabled;
  @SerializedName("subagent.enabled") boolean subagentEnabled;
  @SerializedName("autoModel.enabled") boolean autoModelEnabled;
  @SerializedName("customAgent.enabled") boolean customAgentEnabled;
  @SerializedName("agentMode.autoApproval.enabled") boolean autoApprovalEnabled;
}
