/*
 * Runs the agent as a killable process and sends what it writes to a listener added in the
 * constructor. Every stdout chunk goes to a single VSCodeJsonRpcParser, which reports messages to
 * the given JsonRpcMessageHandler. Output of every type is also added to a bounded buffer, which
 * getRecentOutput returns as text. The custom reader options make the process reader block while
 * waiting and pass text through without splitting it into lines.
 */
package com.github.cyvotia.lang.agent.vscodeRpc;

import com.github.cyvotia.lang.agent.rpc.JsonRpcMessageHandler;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.util.io.BaseDataReader;
import com.intellij.util.io.BaseOutputReader;

import org.jetbrains.annotations.NotNull;

public class AgentProcessHandler extends KillableProcessHandler {

    private static final Logger LOG = Logger.getInstance(AgentProcessHandler.class);

    /**
     * Built with a limit of 2 * 1024 = 2048; it collects output of every type, so stderr is kept
     * as well as stdout.
     */
    private final LimitedStringBuilder recentOutput = new LimitedStringBuilder(2 * 1024);

    public AgentProcessHandler(@NotNull GeneralCommandLine cmdline,
        @NotNull JsonRpcMessageHandler messageHandler) throws ExecutionException {
        super(cmdline);

        // One parser serves the whole process, so it gets stdout chunks in the order they arrive.
        VSCodeJsonRpcParser messageParser = new VSCodeJsonRpcParser(messageHandler);

        addProcessListener(new ProcessAdapter() {

            @Override
            public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
                final String output = event.getText();
                // The check avoids formatting each chunk when trace logging is off.
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("[%s] %s", outputType, output));
                }
                // Only stdout is parsed. Other output types, such as stderr, reach only the
                // recent-output buffer.
                if (outputType.equals(ProcessOutputTypes.STDOUT)) {
                    messageParser.append(output);
                }
                recentOutput.append(output);
            }
        });
    }

    @NotNull
    @Override
    protected BaseOutputReader.Options readerOptions() {
        // Installs the blocking, non-line-splitting reader described below in place of the default
        // one.
        return new AgentOutputReaderOptions();
    }

    @NotNull
    public String getRecentOutput() {
        return recentOutput.toString();
    }

    /**
     * Reads the process output with a blocking policy and without splitting it into lines.
     */
    private static class AgentOutputReaderOptions extends BaseOutputReader.Options {

        @Override
        public BaseDataReader.SleepingPolicy policy() {
            return BaseDataReader.SleepingPolicy.BLOCKING;
        }

        @Override
        public boolean splitToLines() {
            // Text reaches the parser as it was read, not regrouped at line breaks.
            return false;
        }
    }
}
