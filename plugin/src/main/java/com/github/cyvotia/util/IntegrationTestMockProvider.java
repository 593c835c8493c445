package com.github.cyvotia.util;

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.diagnostic.Logger;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides mock responses for integration tests by reading from a temporary
 * file.
 */
public class IntegrationTestMockProvider {
    private static final Logger LOG = Logger.getInstance(IntegrationTestMockProvider.class);

    private final File mockConfigFile;

    public IntegrationTestMockProvider() {
        // Use the system temp directory to find the mock config file
        String tempDir = System.getProperty("java.io.tmpdir");
        this.mockConfigFile = new File(tempDir, "copilot-mock-config.json");
    }

    /**
     * Attempts to get a mock response for the given command. If no mock response is
     * configured for this command, returns null.
     *
     * @param command The JSON-RPC command to get a mock response for
     * @return The mock response if available, null otherwise
     */
    @Nullable
    public <T> T tryGetMockResponse(@NotNull JsonRpcCommand<T> command) {
        // Any failure, such as unreadable bytes, malformed JSON or a type mismatch, returns null,
        // the same as having no mock.
        try {
            LOG.info("Looking for mock configuration file at: " + mockConfigFile.getAbsolutePath());
            if (!mockConfigFile.exists()) {
                return null;
            }

            // The file is re-read on every call, so edits apply to the next command. Bytes are
            // decoded with the platform default charset.
            String jsonContent = new String(Files.readAllBytes(mockConfigFile.toPath()));
            // Expected shape: {"mocks": {"<commandName>": <response>}}. A non-object top level
            // throws and is caught below.
            JsonObject config = JsonParser.parseString(jsonContent).getAsJsonObject();

            if (!config.has("mocks")) {
                return null;
            }

            JsonObject mocks = config.getAsJsonObject("mocks");
            String commandName = command.getCommandName();

            if (!mocks.has(commandName)) {
                return null;
            }

            JsonElement mockResponseJson = mocks.get(commandName);
            LOG.info("Found mock response for command: " + commandName);
            LOG.info("Mock response JSON: " + mockResponseJson.toString());
            Gson gson = new Gson();
            Type responseType = command.getResponseType();

            // A JSON null entry yields null, indistinguishable from no mock.
            return gson.fromJson(mockResponseJson, responseType);

        } catch (Exception e) {
            LOG.warn("Error reading mock configuration file", e);
            return null;
        }
    }
}
