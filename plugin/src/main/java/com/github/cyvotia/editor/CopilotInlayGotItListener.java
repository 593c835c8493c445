/*
 * Shows a one-time onboarding tooltip beside the first inlay whenever an editor request inserts
 * inlays. inlaysUpdated skips empty or cancelled updates, then prefers the first-suggestion
 * tooltip and falls back to the partial-acceptance tooltip once the first can no longer show. Both
 * tooltips are tied to the request's disposable, embed current keymap shortcut text, and are shown
 * through reflection so the call matches the running build's show signature.
 */
package com.github.cyvotia.editor;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.CopilotIcons;
import com.github.cyvotia.request.EditorRequest;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.ui.GotItTooltip;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JComponent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public class CopilotInlayGotItListener implements CopilotInlayListener {

  @Override
  public void inlaysUpdated(@NotNull EditorRequest request,
                            @NotNull InlayDisposeContext context,
                            @NotNull Editor editor,
                            @NotNull List<Inlay<CopilotInlayRenderer>> insertedInlays) {
    if (insertedInlays.isEmpty()) return;
    if (request.isCancelled()) return;

    Inlay<CopilotInlayRenderer> first = insertedInlays.get(0);
    // Only the first inserted inlay anchors the tooltip; without bounds there is no point to place
    // it, so nothing is shown.
    Rectangle bounds = first.getBounds();

    if (bounds != null) {
      GotItTooltip firstTimeSuggestionTooltip = createFirstSuggestionTooltip(request);
      // GotItTooltip tracks its shown state by id, so canShow tells whether the first-suggestion
      // tooltip is still pending for this user.
      if (firstTimeSuggestionTooltip.canShow()) {
        showTooltipSafe(editor, firstTimeSuggestionTooltip, bounds);
      } else {
        GotItTooltip tooltip = createPartialAcceptanceTooltip(request);
        showTooltipSafe(editor, tooltip, bounds);
      }
    }
  }

  @NotNull
  private GotItTooltip createPartialAcceptanceTooltip(EditorRequest request) {
    // Shortcut texts come from the current keymap, so the message reflects any rebinding; they
    // fill the message placeholders in this order.
    String applyInlaysNextWordKey = KeymapUtil.getShortcutText("copilot.applyInlaysNextWord");
    String applyInlaysNextLineKey = KeymapUtil.getShortcutText("copilot.applyInlaysNextLine");

    String header = CopilotBundle.get("editor.inlayPartialGotIt.header");
    String message = CopilotBundle.get("editor.inlayPartialGotIt.message", applyInlaysNextWordKey, applyInlaysNextLineKey);

    // A separate id keeps this tooltip's seen-state apart from the first-suggestion one, and the
    // request's disposable bounds its lifetime.
    return new GotItTooltip("copilot.inlayPartialGotIt", message, request.getDisposable())
      .withHeader(header)
      .withPosition(Balloon.Position.atLeft)
      .withIcon(CopilotIcons.COPILOT)
      .withLink(CopilotBundle.get("editor.inlayPartialGotIt.settingsLink"), () -> ShowSettingsUtil.getInstance().showSettingsDialog(request.getProject(), "Keymap"))
      .andShowCloseShortcut();
  }

  /**
   * Any failure, including reflection errors from showTooltip, is logged instead of propagating
   * into the inlay update.
   */
  private void showTooltipSafe(@NotNull Editor editor, GotItTooltip tooltip, Rectangle bounds) {
    try {
      showTooltip(editor.getContentComponent(), tooltip, bounds.getLocation());
    } catch (Exception e) {
      Logger.getInstance(getClass()).error("Error showing inlay GotIt tooltip", e);
    }
  }

  @NotNull
  private static GotItTooltip createFirstSuggestionTooltip(@NotNull EditorRequest request) {
    String acceptFullGhostText = KeymapUtil.getShortcutText("copilot.applyInlays");
    String cycleNextKey = KeymapUtil.getShortcutText("copilot.cycleNextInlays");
    String cyclePrevKey = KeymapUtil.getShortcutText("copilot.cyclePrevInlays");
    String header = CopilotBundle.get("editor.inlayGotIt.header");
    String message = CopilotBundle.get("editor.inlayGotIt.message", acceptFullGhostText, cycleNextKey, cyclePrevKey);
    return new GotItTooltip("copilot.inlayGotIt", message, request.getDisposable())
            .withHeader(header)
            .withPosition(Balloon.Position.atLeft)
            .withIcon(CopilotIcons.COPILOT)
            .andShowCloseShortcut();
  }

  private void showTooltip(@NotNull JComponent component, @NotNull GotItTooltip tooltip, @NotNull Point location) throws Exception {
    // GotItTooltip.show has a different signature depending on the IDE version,
    // so the matching one is called via reflection
    Class<? extends GotItTooltip> tooltipClass = tooltip.getClass();
    // Builds with baseline 211 or lower take a one-argument position callback, later builds a
    // two-argument one; for example baseline 211 uses Function1 and 212 uses Function2.
    if (ApplicationInfo.getInstance().getBuild().getBaselineVersion() <= 211) {
      Method method = tooltipClass.getMethod("show", JComponent.class, Function1.class);
      // The callback ignores its argument and always returns the inlay's fixed location within the
      // editor component.
      method.invoke(tooltip, component, (Function1<Object, Point>) c -> location);
    } else {
      Method method = tooltipClass.getMethod("show", JComponent.class, Function2.class);
      method.invoke(tooltip, component, (Function2<Object, Object, Point>) (c, b) -> location);
    }
  }
}
