/*
 * Runs one agent process and speaks JSON-RPC with it as framed messages over its stdin and stdout.
 * Outgoing requests get increasing ids and wait in pendingRequests until handleJsonMessage matches
 * the answer by id. Commands issued before the handshake wait on the ready future, which
 * initialize completes once initialize has been answered and initialized and setEditorInfo have
 * been written. Agent notifications and requests go to one daemon dispatcher thread, which calls
 * the notification listeners in turn, or the single request listener for that method and writes
 * its answer back. Subclasses supply hooks around each write and handle an unexpected end of the
 * process.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotPlugin;
import com.github.cyvotia.lang.agent.commands.AuthProviderSettings;
import com.github.cyvotia.lang.agent.commands.EditorSettings;
import com.github.cyvotia.lang.agent.commands.SetEditorInfoCommand;
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders;
import com.github.cyvotia.lang.agent.lsp.ClientCapabilities;
import com.github.cyvotia.lang.agent.lsp.CopilotCapabilities;
import com.github.cyvotia.lang.agent.lsp.InitializeCommand;
import com.github.cyvotia.lang.agent.lsp.InitializeResult;
import com.github.cyvotia.lang.agent.lsp.TextDocumentClientCapabilities;
import com.github.cyvotia.lang.agent.lsp.WorkspaceCapabilities;
import com.github.cyvotia.lang.agent.lsp.WorkspaceFolder;
import com.github.cyvotia.lang.agent.lsp.textDocument.TextDocumentSyncClientCapabilities;
import com.github.cyvotia.lang.agent.rpc.JsonRPC;
import com.github.cyvotia.lang.agent.rpc.JsonRpcClientResponse;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcError;
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification;
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.github.cyvotia.lang.agent.vscodeRpc.AgentProcessHandler;
import com.github.cyvotia.lang.agent.vscodeRpc.CancellableAsyncPromise;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.CancellablePromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * One agent process: started from the command line of the setting {@link #AGENT_COMMAND_PROPERTY},
 * spoken to with JSON-RPC over its stdin and stdout. Requests wait until initialize is answered and
 * go after initialized and setEditorInfo. Messages of the agent go to the registered
 * listeners; an unexpected end of the process is reported through {@link #onRestartException}.
 */
abstract class CopilotAgentProcessServiceImpl implements CopilotAgentProcessServiceEx {
    private static final Logger LOG = Logger.getInstance(CopilotAgentProcessServiceImpl.class);

    /**
     * The setting that holds the full command line that starts the agent, e.g.
     * {@code -Dcyvotia.agent.command="java -cp ... com.github.cyvotia.agentstub.MainKt"}.
     */
    public static final String AGENT_COMMAND_PROPERTY = "cyvotia.agent.command";
    /**
     * Read only when the system property is unset or blank.
     */
    public static final String AGENT_COMMAND_ENV = "CYVOTIA_AGENT_COMMAND";

    /**
     * Used twice in shutdown, once for the shutdown answer and once for the process to exit, so a
     * polite stop can take about four seconds before the process is killed.
     */
    private static final long SHUTDOWN_TIMEOUT_MILLIS = 2000;

    private final AgentProcessHandler processHandler;
    /**
     * Starts at 0 and is only advanced through incrementAndGet, so the first request id is 1 and
     * each call takes a fresh id.
     */
    private final AtomicInteger requestIds = new AtomicInteger();
    /**
     * Keyed by JSON-RPC id. An entry stays from its write until its answer, its cancellation, a
     * write failure or rejectPending.
     */
    private final Map<Integer, PendingRequest<?>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so the dispatcher thread can iterate while listeners are added or removed from
     * other threads.
     */
    private final List<JsonRpcNotificationListener> notificationListeners = new CopyOnWriteArrayList<>();
    private final Map<String, JsonRpcRequestListener<?, ?>> requestListeners = new ConcurrentHashMap<>();
    /**
     * Completed once: with the initialize answer right after setEditorInfo is written, or with an
     * error if initialization fails or the process ends before that. executeCommand parks commands
     * on it.
     */
    private final CompletableFuture<InitializeResult> ready = new CompletableFuture<>();
    /**
     * Lets only the first initialize call run the handshake.
     */
    private final AtomicBoolean initializeSent = new AtomicBoolean();
    /**
     * Set once by shutdown. From then on commands are rejected, notifications and responses are
     * dropped, and a process end is no longer reported through onRestartException.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean();
    /**
     * A single thread, so agent notifications and requests are handled one at a time in arrival
     * order. It is a daemon thread, so it does not keep the JVM alive.
     */
    private final ExecutorService dispatcher;
    /**
     * Guards the process's input stream so frames written from different threads do not
     * interleave.
     */
    private final Object writeLock = new Object();
    /**
     * Only logged at start and read back through getRestartAttempts.
     */
    private final int restartAttempts;
    /**
     * Name of the last command passed to sendTracked, handed to onRestartException when the
     * process dies. It is volatile because caller threads write it and the termination callback
     * reads it.
     */
    private volatile String lastCommandName = "";

    /**
     * Builds the command line first, which throws ExecutionException when the setting is missing
     * or empty. handleJsonMessage receives each parsed message from the handler, and the
     * termination listener is attached before startNotify is ever called.
     */
    CopilotAgentProcessServiceImpl(int restartAttempts) throws ExecutionException {
        this.restartAttempts = restartAttempts;
        GeneralCommandLine commandLine = createCommandLine();
        LOG.info("Starting agent (restart attempts: " + restartAttempts + "): " + commandLine.getCommandLineString());
        this.dispatcher = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Copilot agent messages");
            thread.setDaemon(true);
            return thread;
        });
        this.processHandler = new AgentProcessHandler(commandLine, this::handleJsonMessage);
        this.processHandler.addProcessListener(new ProcessAdapter() {
            @Override
            public void processTerminated(@NotNull ProcessEvent event) {
                onProcessTerminated(event.getExitCode());
            }
        });
    }

    /**
     * Called by sendTracked before each command is written. afterCommand follows only once the
     * agent answers, with either a result or a JSON-RPC error.
     */
    abstract void beforeCommand(@NotNull JsonRpcCommand<?> command);

    abstract void afterCommand(@NotNull JsonRpcCommand<?> command);

    /**
     * Called around the write in executeNotification; neither hook runs after shutdown.
     */
    abstract void beforeNotification(@NotNull JsonRpcNotification notification);

    abstract void afterNotification(@NotNull JsonRpcNotification notification);

    /**
     * Runs before each response is written, including the answers handleRequest sends to the
     * agent's own requests.
     */
    abstract void beforeResponse(@NotNull JsonRpcClientResponse response);

    /**
     * Called on a pooled thread when the process ends without shutdown, with the last command name
     * and the handler's recent output.
     */
    abstract void onRestartException(@NotNull Exception exception, @NotNull String commandName,
                                     @NotNull String recentOutput, @Nullable Integer exitCode);

    /**
     * The agent's command line from the setting: the system property first, then the environment.
     */
    static @NotNull GeneralCommandLine createCommandLine() throws ExecutionException {
        String command = System.getProperty(AGENT_COMMAND_PROPERTY);
        if (command == null || command.isBlank()) command = System.getenv(AGENT_COMMAND_ENV);
        if (command == null || command.isBlank()) {
            throw new ExecutionException("The agent command is not set (system property " + AGENT_COMMAND_PROPERTY
                    + " or environment variable " + AGENT_COMMAND_ENV + ")");
        }
        List<String> parts = splitCommandLine(command);
        if (parts.isEmpty()) throw new ExecutionException("The agent command is empty");
        return new GeneralCommandLine(parts)
                .withCharset(StandardCharsets.UTF_8)
                .withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    }

    /**
     * Splits at whitespace outside quotes; single and double quotes group, a backslash escapes the
     * next character inside double quotes.
     */
    static @NotNull List<String> splitCommandLine(@NotNull String command) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // inPart is tracked apart from current being non-empty, so an empty quoted pair such as ""
        // or '' still yields an empty argument.
        boolean inPart = false;
        char quote = 0;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            // Inside quotes whitespace is kept. The closing quote ends the quoting but not the
            // part, so a"b c"d becomes the one part ab cd.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else if (c == '\\' && quote == '"' && i + 1 < command.length()) {
                    current.append(command.charAt(++i));
                } else {
                    current.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inPart = true;
            } else if (Character.isWhitespace(c)) {
                if (inPart) {
                    parts.add(current.toString());
                    current.setLength(0);
                    inPart = false;
                }
            } else {
                current.append(c);
                inPart = true;
            }
        }
        // Adds the last part. An unterminated quote simply runs to the end of the string.
        if (inPart) parts.add(current.toString());
        return parts;
    }

    // ---- lifecycle

    @Override
    public void startNotify() {
        // Guarded because this can be reached both through initialize and by direct calls.
        if (!processHandler.isStartNotified()) {
            processHandler.startNotify();
        }
    }

    /**
     * The listeners are added even when the call is rejected. The status completes only after
     * setEditorInfo answers or fails. A failed setEditorInfo still yields a status, with an empty
     * editor info string, and a null answer becomes the text null.
     */
    @Override
    public @NotNull AsyncPromise<InitializationStatus> initialize(@NotNull Collection<JsonRpcNotificationListener> listeners) {
        AsyncPromise<InitializationStatus> status = new AsyncPromise<>();
        notificationListeners.addAll(listeners);
        if (!initializeSent.compareAndSet(false, true)) {
            status.setError("agent is already initialized");
            return status;
        }
        startNotify();

        InitializeCommand command;
        try {
            // If building the command fails, ready fails too, so every command waiting in
            // executeCommand is rejected with the same error.
            command = createInitializeCommand();
        } catch (Exception e) {
            ready.completeExceptionally(e);
            status.setError(e);
            return status;
        }
        // Goes through sendTracked directly, because executeCommand would wait on ready, and ready
        // waits for this very answer.
        sendTracked(command, requestIds.incrementAndGet())
                .onSuccess(result -> {
                    executeNotification(new InitializedNotification());
                    // setEditorInfo is written before the waiting requests, which ready sends once completed.
                    sendTracked(createEditorInfoCommand(), requestIds.incrementAndGet())
                            .onSuccess(editorInfo -> status.setResult(new InitializationStatus(result, String.valueOf(editorInfo))))
                            .onError(error -> {
                                LOG.warn("setEditorInfo failed", error);
                                status.setResult(new InitializationStatus(result, ""));
                            });
                    // Runs even if setEditorInfo later fails. Waiting commands are released
                    // without waiting for its answer.
                    ready.complete(result);
                })
                .onError(error -> {
                    LOG.warn("Agent initialization failed", error);
                    // Failing ready rejects the commands queued so far and any issued later.
                    ready.completeExceptionally(error);
                    status.setError(error);
                });
        return status;
    }

    /**
     * Each call makes a fresh random UUID for the options and reports the pid of this IDE process.
     */
    protected @NotNull InitializeCommand createInitializeCommand() {
        String editorVersion = CopilotPlugin.getEditorVersion();
        var editorInfo = new InitializeCommand.NameAndVersion("JetBrains-" + CopilotPlugin.getEditorProductCode(), editorVersion,
                CopilotPlugin.getReadableEditorNameWithoutVersion());
        var pluginInfo = new InitializeCommand.NameAndVersion("cyvotia-intellij", CopilotPlugin.getVersion(), "Cyvotia");
        var capabilities = new ClientCapabilities(
                new TextDocumentClientCapabilities(new TextDocumentSyncClientCapabilities(true, false, false, true)),
                new WorkspaceCapabilities(true));
        var options = new InitializeCommand.InitializationOptions(editorInfo, pluginInfo,
                new CopilotCapabilities(true, true, true, true), null, null, UUID.randomUUID().toString());
        return new InitializeCommand(capabilities, pluginInfo, options, ProcessHandle.current().pid(), openWorkspaceFolders());
    }

    private static @Nullable List<WorkspaceFolder> openWorkspaceFolders() {
        // Returns null, not an empty list, when no application exists, and no project lookup is
        // tried.
        if (ApplicationManager.getApplication() == null) return null;
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        return AgentWorkspaceFolders.asWorkspaceFolders(projects);
    }

    /** setEditorInfo with the editor's and plugin's names and versions and the editor configuration. */
    protected @NotNull JsonRpcCommand<String> createEditorInfoCommand() {
        var settings = CopilotApplicationSettings.settings();
        return new SetEditorInfoCommand(
                new SetEditorInfoCommand.NameAndVersion("JetBrains-" + CopilotPlugin.getEditorProductCode(), CopilotPlugin.getEditorVersion(), null),
                new SetEditorInfoCommand.NameAndVersion("cyvotia-intellij", CopilotPlugin.getVersion(), null),
                EditorSettings.basedOn(settings), null, AuthProviderSettings.basedOn(settings));
    }

    @Override
    public boolean isRunning() {
        // False before startNotify, after the process ends, and from the moment shutdown starts,
        // even while the process is still alive.
        return processHandler.isStartNotified() && !processHandler.isProcessTerminated() && !isShutdown();
    }

    @Override
    public boolean isShutdown() {
        return shutdown.get();
    }

    @Override
    public void shutdown() {
        // compareAndSet lets only the first call proceed; concurrent or later calls return at
        // once.
        if (!shutdown.compareAndSet(false, true)) return;
        try {
            // The polite path needs the handshake to have finished, successfully or not. Before
            // that the process is simply destroyed in finally.
            if (processHandler.isStartNotified() && !processHandler.isProcessTerminated() && ready.isDone()) {
                // Polite end: shutdown request, then exit notification; the process is killed if it stays.
                AsyncPromise<Object> answer = sendRequest("shutdown", null, Object.class, requestIds.incrementAndGet());
                // sendRequest is used directly here, so the command hooks do not run and
                // lastCommandName stays unchanged.
                try {
                    // Waits up to 2000 ms. A timeout, error or cancellation is ignored, and exit
                    // is sent anyway.
                    answer.blockingGet((int) SHUTDOWN_TIMEOUT_MILLIS);
                } catch (Exception ignored) {
                }
                writeMessage(JsonRPC.notification("exit", null));
                processHandler.waitFor(SHUTDOWN_TIMEOUT_MILLIS);
            }
        } catch (Exception e) {
            LOG.debug("error shutting down the agent", e);
        } finally {
            // Always runs: the process is destroyed if still alive, pending requests fail, and the
            // dispatcher stops. Since the shutdown flag is already set, the resulting termination
            // is not reported as a crash.
            if (!processHandler.isProcessTerminated()) {
                processHandler.destroyProcess();
            }
            rejectPending("agent was shut down");
            dispatcher.shutdown();
        }
    }

    @TestOnly
    @Override
    public void flush() {
        // Takes writeLock so the flush cannot cut into a frame that another thread is writing.
        synchronized (writeLock) {
            OutputStream input = processHandler.getProcessInput();
            try {
                if (input != null) input.flush();
            } catch (IOException ignored) {
            }
        }
    }

    @TestOnly
    public @NotNull AgentProcessHandler getProcessHandler() {
        return processHandler;
    }

    int getRestartAttempts() {
        return restartAttempts;
    }

    /**
     * Pending requests are rejected before the shutdown check, so they fail on a crash and on a
     * requested stop alike. The recent output is read on this thread before onRestartException is
     * handed to a pooled thread.
     */
    private void onProcessTerminated(int exitCode) {
        rejectPending("agent process terminated with exit code " + exitCode);
        if (isShutdown()) return;
        LOG.warn("Agent process terminated unexpectedly, exit code " + exitCode);
        String recentOutput = processHandler.getRecentOutput();
        ApplicationManager.getApplication().executeOnPooledThread(() ->
                onRestartException(new ExecutionException("agent process terminated with exit code " + exitCode),
                        lastCommandName, recentOutput, exitCode));
    }

    private void rejectPending(@NotNull String reason) {
        // Has no effect if ready already completed normally, because a CompletableFuture completes
        // only once. In that case commands are still sent directly.
        ready.completeExceptionally(new IllegalStateException(reason));
        // Iterates over a copy of the keys. A null from remove skips an entry already taken by
        // handleResponse or a cancellation.
        for (Integer id : new ArrayList<>(pendingRequests.keySet())) {
            PendingRequest<?> pending = pendingRequests.remove(id);
            if (pending != null) pending.promise.setError(reason);
        }
    }

    // ---- plugin to agent

    @Override
    public @NotNull <T> CancellablePromise<T> executeCommand(@NotNull JsonRpcCommand<T> command) {
        if (isShutdown()) {
            return Promises.rejectedCancellablePromise("agent is shut down");
        }
        // The id is taken now, even when sending has to wait for ready.
        int id = requestIds.incrementAndGet();
        // Once the handshake has succeeded, commands are written at once on the caller's thread.
        if (ready.isDone() && !ready.isCompletedExceptionally()) {
            return sendTracked(command, id);
        }
        // This promise has no cancel action of its own. Cancelling it before ready completes means
        // the command is never sent, and cancelling it afterwards is forwarded to the sent
        // request.
        CancellableAsyncPromise<T> result = new CancellableAsyncPromise<>(null);
        // Runs on the thread that completes ready, or right away if ready completed after the
        // check above.
        ready.whenComplete((initializeResult, error) -> {
            if (error != null) {
                result.setError(error);
            } else if (!result.isDone()) {
                AsyncPromise<T> sent = sendTracked(command, id);
                sent.onSuccess(result::setResult).onError(result::setError);
                // cancel(false) on the sent promise runs its cancel action, which drops the
                // pending entry and writes $/cancelRequest.
                result.onError(ignored -> {
                    if (result.isCancelled()) sent.cancel(false);
                });
            }
        });
        return result;
    }

    private <T> AsyncPromise<T> sendTracked(@NotNull JsonRpcCommand<T> command, int id) {
        beforeCommand(command);
        lastCommandName = command.getCommandName();
        AsyncPromise<T> promise = executeCommand(command, id);
        // Only an answer of the agent shows it alive; a request failed by its process's end or a failed write does not.
        promise.onSuccess(ignored -> afterCommand(command)).onError(error -> {
            if (error instanceof JsonRpcErrorException) afterCommand(command);
        });
        return promise;
    }

    /**
     * Sends the request with the given id at once and returns the promise of its result.
     */
    protected @NotNull <T> AsyncPromise<T> executeCommand(@NotNull JsonRpcCommand<T> command, int nextRequestId) {
        // Subclasses may override this. sendTracked routes every tracked command through it, while
        // shutdown calls sendRequest itself.
        return sendRequest(command.getCommandName(), command, command.getResponseType(), nextRequestId);
    }

    private <T> AsyncPromise<T> sendRequest(@NotNull String method, @Nullable Object params, @NotNull Class<T> responseType, int id) {
        // Cancelling removes the pending entry before writing $/cancelRequest with the id, so
        // handleResponse ignores a late answer. A failed cancel write is only logged.
        CancellableAsyncPromise<T> promise = new CancellableAsyncPromise<>(() -> {
            pendingRequests.remove(id);
            JsonObject cancel = new JsonObject();
            cancel.addProperty("id", id);
            writeMessageQuietly(JsonRPC.notification("$/cancelRequest", cancel));
        });
        // Registered before the write, so an answer that arrives at once still finds its entry.
        pendingRequests.put(id, new PendingRequest<>(method, responseType, promise));
        try {
            writeMessage(JsonRPC.request(id, method, params));
        } catch (Exception e) {
            pendingRequests.remove(id);
            promise.setError(e);
        }
        return promise;
    }

    @Override
    public void executeNotification(@NotNull JsonRpcNotification notification) {
        // After shutdown the notification is dropped, and the hooks are not called.
        if (isShutdown()) return;
        beforeNotification(notification);
        // The notification object itself is serialized as params. A write failure is only logged,
        // and afterNotification still runs.
        writeMessageQuietly(JsonRPC.notification(notification.getCommandName(), notification));
        afterNotification(notification);
    }

    @Override
    public void executeResponse(@NotNull JsonRpcClientResponse response) {
        if (isShutdown()) return;
        beforeResponse(response);
        writeMessageQuietly(JsonRPC.response(response));
    }

    @Override
    public void addNotificationListener(@NotNull Disposable parentDisposable, @NotNull JsonRpcNotificationListener listener) {
        notificationListeners.add(listener);
        // The listener is removed when parentDisposable is disposed. Adding the same listener
        // twice makes it receive every notification twice.
        Disposer.register(parentDisposable, () -> notificationListeners.remove(listener));
    }

    @Override
    public <I, O> void addRequestListener(@NotNull String lspCommand, @NotNull JsonRpcRequestListener<I, O> listener) {
        // There is one listener per method; registering again for the same method replaces the
        // earlier one.
        requestListeners.put(lspCommand, listener);
    }

    private void writeMessageQuietly(@NotNull JsonObject message) {
        try {
            writeMessage(message);
        } catch (IOException e) {
            LOG.debug("unable to write to the agent: " + message, e);
        }
    }

    private void writeMessage(@NotNull JsonObject message) throws IOException {
        // The frame is built outside the lock, so only the write and the flush are serialized.
        byte[] frame = JsonRPC.frame(message);
        synchronized (writeLock) {
            OutputStream input = processHandler.getProcessInput();
            if (input == null) throw new IOException("the agent process has no input stream");
            input.write(frame);
            input.flush();
        }
        if (LOG.isTraceEnabled()) LOG.trace("sent to agent: " + message);
    }

    // ---- agent to plugin

    private void handleJsonMessage(@NotNull JsonObject message) {
        // A message without method answers one of our requests. One with method and an id is a
        // request from the agent, and one with method and no id or a null id is a notification.
        JsonElement method = message.get("method");
        JsonElement id = message.get("id");
        if (method == null) {
            // Answers are completed on the thread that delivers the message, not on the
            // dispatcher. Answers whose id is not a primitive are dropped.
            if (id != null && id.isJsonPrimitive()) handleResponse(id.getAsInt(), message);
            return;
        }
        // Missing params become JsonNull, so listeners always get a non-null element.
        JsonElement params = message.has("params") ? message.get("params") : JsonNull.INSTANCE;
        String name = method.getAsString();
        // Once shutdown has stopped the dispatcher, incoming notifications and requests are
        // dropped instead of submitted.
        if (dispatcher.isShutdown()) return;
        if (id == null || id.isJsonNull()) {
            dispatcher.execute(() -> handleNotification(name, params));
        } else {
            dispatcher.execute(() -> handleRequest(id, name, params));
        }
    }

    private void handleResponse(int id, @NotNull JsonObject message) {
        PendingRequest<?> pending = pendingRequests.remove(id);
        // Unknown ids, such as answers to cancelled or already rejected requests, are ignored.
        if (pending == null) return;
        pending.complete(id, message);
    }

    private void handleNotification(@NotNull String name, @NotNull JsonElement params) {
        // Every listener sees every notification. One listener's exception is logged and does not
        // stop the others, and the boolean the listeners return is not used here.
        for (JsonRpcNotificationListener listener : notificationListeners) {
            try {
                listener.handleMessage(name, params);
            } catch (Exception e) {
                LOG.warn("error handling agent notification " + name, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void handleRequest(@NotNull JsonElement id, @NotNull String name, @NotNull JsonElement params) {
        JsonRpcRequestListener<Object, Object> listener = (JsonRpcRequestListener<Object, Object>) requestListeners.get(name);
        if (listener == null) {
            // -32601 is JSON-RPC's method-not-found code, so the agent gets an error answer
            // instead of waiting.
            executeResponse(JsonRpcClientResponse.error(id, -32601, "Unhandled method " + name));
            return;
        }
        Promise<Object> answer;
        try {
            // The params are converted to the listener's request type. A failed conversion or a
            // throwing listener both become a -32603 internal error answer.
            Object request = JsonRPC.parseResponse(params, listener.getRequestType());
            answer = listener.handleMessage(request);
        } catch (Exception e) {
            LOG.warn("error handling agent request " + name, e);
            executeResponse(JsonRpcClientResponse.error(id, -32603, String.valueOf(e.getMessage())));
            return;
        }
        // The answer is written when the listener's promise settles, possibly on another thread.
        // An error with a null message is sent with the text null.
        answer.onSuccess(result -> executeResponse(JsonRpcClientResponse.result(id, result)))
                .onError(error -> executeResponse(JsonRpcClientResponse.error(id, -32603, String.valueOf(error.getMessage()))));
    }

    /**
     * Holds what an answer needs: the expected result type, the promise to settle, and the method
     * name for the error text.
     */
    private static final class PendingRequest<T> {
        private final String method;
        private final Class<T> responseType;
        private final AsyncPromise<T> promise;

        private PendingRequest(String method, Class<T> responseType, AsyncPromise<T> promise) {
            this.method = method;
            this.responseType = responseType;
            this.promise = promise;
        }

        private void complete(int id, @NotNull JsonObject message) {
            JsonElement error = message.get("error");
            // An error member that is present and not null wins over any result. It fails the
            // promise with a JsonRpcErrorException, which sendTracked counts as an answer.
            if (error != null && !error.isJsonNull()) {
                promise.setError(new JsonRpcErrorException(id, JsonRPC.parseResponse(error, JsonRpcError.class)));
                return;
            }
            try {
                // A parse failure fails the promise with an IllegalStateException naming the
                // method, instead of throwing on the delivering thread.
                promise.setResult(JsonRPC.parseResponse(message.get("result"), responseType));
            } catch (Exception e) {
                promise.setError(new IllegalStateException("unable to parse the agent's answer to " + method, e));
            }
        }
    }

    /** The LSP "initialized" notification; it has no fields, so its params are {}. */
    private static final class InitializedNotification implements JsonRpcNotification {
        @Override
        public @NotNull String getCommandName() {
            return "initialized";
        }
    }
}
