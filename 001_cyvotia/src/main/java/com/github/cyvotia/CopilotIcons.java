/*
 * Holds the plugin's icons as shared constants, each loaded once when the class is first
 * initialized. Icons whose artwork differs between the IDE's new and old UI are resolved through
 * forUi, which picks the /icons/new-ui/ or /icons/old-ui/ folder at that moment. The rest load
 * from a fixed path under /icons/ or /images/. Because the fields are static final, the UI choice
 * made at initialization stays for the life of the class, so switching the UI later does not swap
 * these icons.
 */
package com.github.cyvotia;

import com.github.cyvotia.platform.utils.UiVersionUtil;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.AnimatedIcon;
import com.intellij.ui.JBColor;
import com.intellij.util.IconUtil;

import javax.swing.Icon;

/**
 * Icons used in Copilot.
 */
public final class CopilotIcons {

    /**
     * Private so the class is never instantiated; it serves only as a namespace for the icon
     * constants and as the class IconLoader resolves resource paths against.
     */
    private CopilotIcons() {
    }

    /**
     * Loaded straight from /icons/ with no new-UI or old-UI variant, so this icon looks the same
     * whichever UI is active; the same holds for every field below that calls IconLoader.getIcon
     * directly instead of forUi.
     */
    public static final Icon AddSelection =
            IconLoader.getIcon("/icons/add_selection.svg", CopilotIcons.class);
    public static final Icon InlineChat =
            IconLoader.getIcon("/icons/inline_chat.svg", CopilotIcons.class);
    public static final Icon AttachFile =
            IconLoader.getIcon("/icons/attach.svg", CopilotIcons.class);

    /**
     * Resolved through forUi, so the file name is relative to the UI-specific folder; for example
     * "add_reference.svg" becomes /icons/new-ui/add_reference.svg when the new UI is enabled.
     */
    public static final Icon AddReference = forUi("add_reference.svg");
    public static final Icon Airplane = forUi("airplane.svg");
    public static final Icon Archive = forUi("archive.svg");
    /**
     * Shares a file name with AttachFile but loads from the UI-specific folder instead of /icons/,
     * so the two constants can resolve to different artwork.
     */
    public static final Icon Attach = forUi("attach.svg");
    public static final Icon Bing = IconLoader.getIcon("/icons/bing.svg", CopilotIcons.class);
    public static final Icon BulletPoint = forUi("bulletpoint.svg");
    public static final Icon ChevronDown = forUi("chevron_down.svg");
    public static final Icon ChevronRight = forUi("chevron_right.svg");
    public static final Icon ChevronUp = forUi("chevron_up.svg");
    public static final Icon CloseSmall = forUi("close_small.svg");
    public static final Icon Connector = IconLoader.getIcon("/icons/connector.svg", CopilotIcons.class);

    public static final Icon COPILOT = forUi("copilot.svg");
    public static final Icon COPILOTReady = forUi("copilot_ready.svg");
    public static final Icon CopilotBlocked = forUi("copilot_blocked.svg");
    public static final Icon CopilotChatIcon = forUi("copilot_chat.svg");
    public static final Icon CopilotDisconnected = forUi("copilot_disconnected.svg");
    public static final Icon CopilotLearn = forUi("copilot_learn.svg");
    public static final Icon CopilotNotAvailable = forUi("copilot_not_available.svg");
    public static final Icon CopilotWarning = forUi("copilot_warning.svg");
    public static final Icon Copy = forUi("copy.svg");
    public static final Icon Delete = forUi("delete.svg");
    public static final Icon Dislike = forUi("dislike.svg");
    public static final Icon DislikeDimmed = forUi("dislike_dimmed.svg");
    public static final Icon DislikeSelected = forUi("dislike_selected.svg");
    public static final Icon Documentation = forUi("documentation.svg");
    public static final Icon Edit = forUi("edit.svg");
    public static final Icon Error = forUi("error.svg");
    public static final Icon GithubBadge = IconLoader.getIcon("/icons/github_badge.svg", CopilotIcons.class);
    public static final Icon CodingAgent = IconLoader.getIcon("/icons/coding_agent.svg", CopilotIcons.class);
    public static final Icon CodingAgentWithIndicator =
            IconLoader.getIcon("/icons/coding_agent_indicator.svg", CopilotIcons.class);
    public static final Icon GreenCheckmark = forUi("greenCheckmark.svg");
    /**
     * Reuses the green checkmark artwork but tints it with a theme-aware JBColor, whose first
     * value applies in light themes and second in dark themes; forUi is called again here, so the
     * base icon follows the same UI-folder choice as GreenCheckmark.
     */
    public static final Icon GreyCheckmark =
            IconUtil.colorize(forUi("greenCheckmark.svg"), new JBColor(0x6C707E, 0x9DA0A8));
    public static final Icon History = forUi("history.svg");
    public static final Icon Insert = forUi("insert.svg");
    public static final Icon InsertNewFile = forUi("insert_new_file.svg");
    public static final Icon Like = forUi("like.svg");
    public static final Icon LikeDimmed = forUi("like_dimmed.svg");
    public static final Icon LikeSelected = forUi("like_selected.svg");
    public static final Icon Locked = forUi("locked.svg");
    public static final Icon NewThread = forUi("new_thread.svg");
    public static final Icon PullRequest = IconLoader.getIcon("/icons/pullrequest.svg", CopilotIcons.class);
    public static final Icon Thread = forUi("thread.svg");
    public static final Icon ToolCallError = forUi("tool_call_error.svg");
    public static final Icon Cancelled = forUi("cancelled.svg");
    public static final Icon Show = forUi("show.svg");
    public static final Icon Expand = forUi("expand.svg");
    public static final Icon SignIn = forUi("sign_in.svg");
    public static final Icon SignOut = forUi("sign_out.svg");
    public static final Icon SlashCommand = forUi("slash_command.svg");
    public static final Icon Sparkle = forUi("sparkle.svg");
    public static final Icon SparkleFilled = IconLoader.getIcon("/icons/sparkle_filled.svg", CopilotIcons.class);
    public static final Icon Stop = forUi("stop.svg");
    public static final Icon Success = IconLoader.getIcon("/icons/success.svg", CopilotIcons.class);
    public static final Icon Search = forUi("menu_search.svg");
    public static final Icon SendToCodingAgent =
            IconLoader.getIcon("/icons/send_to_coding_agent.svg", CopilotIcons.class);
    public static final Icon Web = forUi("web.svg");
    public static final Icon KeyboardTab = forUi("keyboard_tab.svg");
    public static final Icon Vulnerability = forUi("vulnerability.svg");
    /**
     * An animated icon supplied by the platform rather than loaded from a file, so no resource
     * path or UI folder is involved.
     */
    public static final Icon StatusBarCompletionInProgress = new AnimatedIcon.Default();
    public static final Icon CopilotUserBadge = IconLoader.getIcon("/icons/copilot_badge.svg", CopilotIcons.class);

    // Toolwindow icons
    public static final Icon CopilotToolWindow = forUi("toolwindow/toolwindow_copilot.svg");
    public static final Icon CopilotChatToolWindow = forUi("toolwindow/toolwindow_copilot_chat.svg");
    public static final Icon CopilotLearnToolWindow = forUi("toolwindow/toolwindow_copilot_learn.svg");
    /**
     * Unlike the other tool window icons, this one is read from the flat /icons/ folder rather
     * than a toolwindow subfolder and does not vary with the UI setting.
     */
    public static final Icon CopilotCompletionsToolWindow =
            IconLoader.getIcon("/icons/toolwindow_completions.svg", CopilotIcons.class);
    public static final Icon McpTools = forUi("tools.svg");
    public static final Icon McpRegistry = IconLoader.getIcon("/icons/mcp.svg", CopilotIcons.class);
    /**
     * Points at the same mcp.svg file as McpRegistry, so both constants render identically.
     */
    public static final Icon McpResource = IconLoader.getIcon("/icons/mcp.svg", CopilotIcons.class);
    public static final Icon Warning = forUi("warning.svg");

    public static final Icon Upgrade = IconLoader.getIcon("/icons/upgrade.svg", CopilotIcons.class);

    /**
     * The only raster image here: a PNG from /images/, while every other constant is an SVG.
     */
    public static final Icon CopilotOnboardingBanner =
            IconLoader.getIcon("/images/copilot_banner_onboarding.png", CopilotIcons.class);

    /**
     * The large images live under /images/ and load without a UI variant.
     */
    public static final Icon CopilotBig = IconLoader.getIcon("/images/copilot_big.svg", CopilotIcons.class);
    public static final Icon CopilotChatBig = IconLoader.getIcon("/images/copilot_chat_big.svg", CopilotIcons.class);
    public static final Icon CopilotNotAvailableBig =
            IconLoader.getIcon("/images/copilot_not_available_big.svg", CopilotIcons.class);
    public static final Icon CodeReview = IconLoader.getIcon("/icons/code_review.svg", CopilotIcons.class);
    public static final Icon Up = IconLoader.getIcon("/icons/up.svg", CopilotIcons.class);
    public static final Icon Down = IconLoader.getIcon("/icons/down.svg", CopilotIcons.class);

    public static final Icon Tag = IconLoader.getIcon("/icons/tag.svg", CopilotIcons.class);
    public static final Icon Diff = forUi("diff.svg");

    /**
     * Copilot edits icons
     */
    public static final class CopilotEdits {
        /**
         * Fields of this nested class are initialized only when CopilotEdits is first accessed,
         * independently of the outer class, so forUi checks the UI setting at that later moment;
         * paths include the copilot-edits/ subfolder, e.g.
         * /icons/old-ui/copilot-edits/save_all.svg under the old UI.
         */
        public final static Icon AttachContext =
                forUi("copilot-edits/attach_context.svg");
        public final static Icon ClearWorkingSet =
                forUi("copilot-edits/clear_working_set.svg");
        public final static Icon RemoveWorkingItem =
                forUi("copilot-edits/close_small.svg");
        public final static Icon SaveAll = forUi("copilot-edits/save_all.svg");
        public final static Icon ViewAllEdits = forUi("copilot-edits/view_all_edits.svg");
    }

    /**
     * Loads an icon from the new UI or old UI folder.
     *
     * <p>
     * Converts the given icon filename into a full path under
     * {@code /icons/new-ui/} or {@code /icons/old-ui/} based on whether
     * the new UI is enabled.
     * </p>
     *
     * @param iconFileName the icon file name including subdirectories (e.g.,
     *                     "copilot.svg",
     *                     "toolwindow/toolwindow_copilot.svg")
     * @return the icon, loaded from the appropriate UI folder
     */
    private static Icon forUi(String iconFileName) {
        // Queried on every call, but forUi runs only during static initialization, so the result
        // fixes the folder for each constant when its class loads.
        if (UiVersionUtil.INSTANCE.isNewUIEnabled()) {
            return IconLoader.getIcon("/icons/new-ui/" + iconFileName, CopilotIcons.class);
        } else {
            return IconLoader.getIcon("/icons/old-ui/" + iconFileName, CopilotIcons.class);
        }
    }
}
