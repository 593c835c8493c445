package com.github.cyvotia.lang.agent.commands;

/** The networkProxy of setEditorInfo; proxy values travel in the editor configuration's http section. */
public record AgentProxySettings() {
}
