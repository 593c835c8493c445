/*
 * Answers the agent's window/showMessageRequest. Log-type messages resolve at once without any UI.
 * Any other message appears as a notification in the current project, with one button per offered
 * action. The returned promise resolves with the clicked action, resolves with null when there are
 * no actions, and is cancelled when the notification expires.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.CopilotNotifications;
import com.github.cyvotia.lang.agent.notifications.MessageActionItem;
import com.github.cyvotia.lang.agent.notifications.WindowLogMessageRequest;
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener;
import com.github.cyvotia.util.ApplicationUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class ShowMessageRequestHandler implements JsonRpcRequestListener<WindowLogMessageRequest, MessageActionItem> {
  /**
   * A message type of 4 is handled as a plain log message and is never shown to the user.
   */
  private static final int LOG_MESSAGE_TYPE = 4;
  /**
   * Message types 1, 2 and 3 map to error, warning and information. determineType uses information
   * for any other type.
   */
  private static final Map<Integer, NotificationType> messageTypeToNotificationType = new Int2ObjectOpenHashMap<>(Map.of(
      1,
      NotificationType.ERROR,
      2,
      NotificationType.WARNING,
      3,
      NotificationType.INFORMATION
  ));

  @Override
  public @NotNull Promise<MessageActionItem> handleMessage(@NotNull WindowLogMessageRequest request) {
    if (request.getMessageType() == LOG_MESSAGE_TYPE) {
      // A log message completes right away with an empty result.
      return Promises.resolvedPromise();
    }
    var notification = CopilotNotifications.createFullContentNotification(CopilotBundle.get(
        "requestsDisabledNotification.title"),
        request.getMessage(),
        determineType(request),
        true
    );
    AsyncPromise<MessageActionItem> promise = new AsyncPromise<>();
    List<MessageActionItem> actions = request.getActions();
    // With a null or empty action list the promise resolves to null immediately, but the
    // notification is still shown.
    if (actions != null && !actions.isEmpty()) {
      actions.forEach(addAction(promise, notification));
    } else {
      promise.setResult(null);
    }
    // If the notification expires before any button is clicked, the promise is cancelled so the
    // agent's request does not stay pending.
    notification.whenExpired(promise::cancel);
    notification.notify(ApplicationUtil.findCurrentProject());
    return promise;
  }

  private static @NotNull Consumer<MessageActionItem> addAction(
      AsyncPromise<MessageActionItem> promise,
      Notification notification
  ) {
    // Each action becomes a button whose click resolves the shared promise with that action item.
    return actionItem -> notification.addAction(NotificationAction.createSimple(
        actionItem.getTitle(),
        () -> promise.setResult(actionItem)
    ));
  }

  private static NotificationType determineType(WindowLogMessageRequest request) {
    // For example, type 2 gives WARNING, and an unknown type such as 7 falls back to INFORMATION.
    return messageTypeToNotificationType.getOrDefault(request.getMessageType(), NotificationType.INFORMATION);
  }

  @Override
  public Class<WindowLogMessageRequest> getRequestType() {
    return WindowLogMessageRequest.class;
  }

  @Override
  public Class<MessageActionItem> getResponseType() {
    return MessageActionItem.class;
  }
}
