/*
 * Exposes every icon the plugin draws as a static constant, so callers share single instances and
 * never load icons themselves. Each value comes from one of three sources: a bundled SVG or PNG
 * read with IconLoader relative to this class, a stock platform icon from AllIcons reused as is,
 * or forUi, which chooses between parallel new-ui and old-ui resource folders. Every constant is
 * fixed once, when the class is first initialized, so the UI mode read by forUi at that moment
 * holds for the rest of the session.
 */
package com.github.cyvotia;

import com.github.cyvotia.platform.utils.UiVersionUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.AnimatedIcon;

import javax.swing.Icon;

/**
 * Final class holding only constants and a private helper; it cannot be subclassed.
 */
public final class CopilotIcons {

    /**
     * Private and empty so the class cannot be instantiated; every member is used statically.
     */
    private CopilotIcons() {
    }

    /**
     * Leading-slash paths are resolved from the classpath root through this class's loader, so the
     * file must be bundled under /icons.
     */
    public static final Icon AddSelection = IconLoader.getIcon("/icons/add_selection.svg", CopilotIcons.class);
    public static final Icon InlineChat = IconLoader.getIcon("/icons/inline_chat.svg", CopilotIcons.class);
    public static final Icon Eye = IconLoader.getIcon("/icons/eye.svg", CopilotIcons.class);
    public static final Icon EyeClosed = IconLoader.getIcon("/icons/eye_closed.svg", CopilotIcons.class);
    /**
     * Platform icon, not a bundled file; NewThread holds this same object, so both render
     * identically.
     */
    public static final Icon AddReference = AllIcons.General.Add;
    /**
     * Resolved through forUi, so the folder chosen depends on whether the new UI was on when this
     * class initialized.
     */
    public static final Icon Archive = forUi("archive.svg");
    public static final Icon Attach = IconLoader.getIcon("/icons/attach.svg", CopilotIcons.class);
    public static final Icon Bing = IconLoader.getIcon("/icons/bing.svg", CopilotIcons.class);
    public static final Icon Success = AllIcons.Status.Success;
    public static final Icon ChevronDown = AllIcons.General.ChevronDown;
    public static final Icon ChevronRight = AllIcons.General.ChevronRight;
    public static final Icon ChevronUp = AllIcons.General.ChevronUp;
    public static final Icon ClockCircle = IconLoader.getIcon("/icons/clock_circle.svg", CopilotIcons.class);
    public static final Icon CloseSmall = AllIcons.Windows.CloseSmall;
    public static final Icon COPILOT = forUi("copilot.svg");
    public static final Icon COPILOT_LOGO = forUi("copilot_logo.svg");
    public static final Icon COPILOTReady = forUi("copilot_ready.svg");
    public static final Icon CopilotBlocked = forUi("copilot_blocked.svg");
    public static final Icon CopilotChatIcon = forUi("copilot_chat.svg");
    public static final Icon CopilotDisconnected = forUi("copilot_disconnected.svg");
    public static final Icon CopilotLearn = forUi("copilot_learn.svg");
    public static final Icon CopilotNotAvailable = forUi("copilot_not_available.svg");
    public static final Icon CopilotWarning = forUi("copilot_warning.svg");
    public static final Icon Copy = AllIcons.Actions.Copy;
    /**
     * Delete reuses the platform's GC action icon instead of a bundled file.
     */
    public static final Icon Delete = AllIcons.Actions.GC;
    public static final Icon Dislike = forUi("dislike.svg");
    public static final Icon DislikeSelected = forUi("dislike_selected.svg");
    public static final Icon Documentation = AllIcons.Toolwindows.Documentation;
    public static final Icon Edit = AllIcons.Actions.Edit;
    public static final Icon Error = AllIcons.General.Error;
    public static final Icon GithubBadge = IconLoader.getIcon("/icons/github_badge.svg", CopilotIcons.class);
    public static final Icon CodingAgent = IconLoader.getIcon("/icons/coding_agent.svg", CopilotIcons.class);
    public static final Icon CodingAgentWithIndicator = IconLoader.getIcon("/icons/coding_agent_indicator.svg", CopilotIcons.class);
    public static final Icon GreenCheckmark = AllIcons.General.GreenCheckmark;
    public static final Icon GreyCheckmark = AllIcons.Actions.Checked;
    public static final Icon History = AllIcons.Vcs.History;
    public static final Icon Insert = forUi("insert.svg");
    public static final Icon Like = forUi("like.svg");
    public static final Icon LikeSelected = forUi("like_selected.svg");
    public static final Icon Locked = AllIcons.Ide.Readonly;
    public static final Icon NewThread = AllIcons.General.Add;
    public static final Icon PullRequest = IconLoader.getIcon("/icons/pullrequest.svg", CopilotIcons.class);
    public static final Icon Thread = forUi("thread.svg");
    public static final Icon ToolCallError = AllIcons.Vcs.Remove;
    public static final Icon Cancelled = IconLoader.getIcon("/icons/cancelled.svg", CopilotIcons.class);
    public static final Icon SignIn = forUi("sign_in.svg");
    public static final Icon SignOut = AllIcons.Actions.Exit;
    public static final Icon Show = AllIcons.Actions.Show;
    public static final Icon Expand = AllIcons.General.ExpandComponent;
    public static final Icon Sparkle = forUi("sparkle.svg");
    public static final Icon SparkleFilled = IconLoader.getIcon("/icons/sparkle_filled.svg", CopilotIcons.class);
    public static final Icon Stop = IconLoader.getIcon("/icons/stop.svg", CopilotIcons.class);
    public static final Icon StopCircle = IconLoader.getIcon("/icons/stop_circle.svg", CopilotIcons.class);
    public static final Icon Search = AllIcons.Actions.Search;
    public static final Icon Send = IconLoader.getIcon("/icons/send.svg", CopilotIcons.class);
    public static final Icon SendFilled = IconLoader.getIcon("/icons/send_filled.svg", CopilotIcons.class);
    public static final Icon SendToCodingAgent = IconLoader.getIcon("/icons/send_to_coding_agent.svg",
        CopilotIcons.class);
    public static final Icon Web = AllIcons.General.Web;
    public static final Icon KeyboardTab = IconLoader.getIcon("/icons/keyboard_tab.svg",
            CopilotIcons.class);
    public static final Icon Vulnerability = forUi("vulnerability.svg");

    /**
     * Platform animated loading icon; it cycles frames itself, so this one instance can show
     * progress wherever it is placed.
     */
    public static final Icon StatusBarCompletionInProgress = new AnimatedIcon.Default();
    public static final Icon CopilotUserBadge = IconLoader.getIcon("/icons/copilot_badge.svg", CopilotIcons.class);

    /**
     * The file name may include a subfolder, which forUi appends after its UI folder, e.g.
     * "/icons/new-ui/toolwindow/toolwindow_copilot.svg".
     */
    public static final Icon CopilotToolWindow = forUi("toolwindow/toolwindow_copilot.svg");
    public static final Icon CopilotChatToolWindow = forUi("toolwindow/toolwindow_copilot_chat.svg");
    /**
     * Alias of the field above; it must stay below CopilotChatToolWindow because a static
     * initializer cannot read a later field by simple name.
     */
    public static final Icon CopilotChatToolBarIcon = CopilotChatToolWindow;
    public static final Icon CopilotLearnToolWindow = forUi("toolwindow/toolwindow_copilot_learn.svg");
    public static final Icon CopilotCompletionsToolWindow = IconLoader.getIcon("/icons/toolwindow_completions.svg",
            CopilotIcons.class);

    public static final Icon McpTools = IconLoader.getIcon("/icons/tools.svg", CopilotIcons.class);
    public static final Icon McpRegistry = IconLoader.getIcon("/icons/mcp.svg", CopilotIcons.class);
    /**
     * Same path as McpRegistry, so registry and resource entries look the same.
     */
    public static final Icon McpResource = IconLoader.getIcon("/icons/mcp.svg", CopilotIcons.class);

    /**
     * Nested holder grouping icons under one name; it is initialized on its own, on first access
     * to one of its fields.
     */
    public static final class CopilotEdits {
        public static final Icon ClearWorkingSet = forUi("copilot-edits/clear_working_set.svg");
        /**
         * Reading CloseSmall here also triggers initialization of the outer class if it has not
         * happened yet.
         */
        public static final Icon RemoveWorkingItem = CloseSmall;
        public static final Icon SaveAll = forUi("copilot-edits/save_all.svg");
        public static final Icon ViewAllEdits = forUi("copilot-edits/view_all_edits.svg");
    }

    public static final Icon Warning = IconLoader.getIcon("/icons/warning.svg", CopilotIcons.class);
    public static final Icon WarningOutline = AllIcons.General.ShowWarning;
    public static final Icon Upgrade = IconLoader.getIcon("/icons/upgrade.svg", CopilotIcons.class);
    public static final Icon GenerateCopilotInstructions = IconLoader.getIcon("/icons/generate_copilot_instructions.svg", CopilotIcons.class);
    /**
     * Raster PNG from /images rather than /icons, so it does not scale as cleanly as the SVG
     * constants.
     */
    public static final Icon CopilotOnboardingBanner = IconLoader.getIcon("/images/copilot_banner_onboarding.png", CopilotIcons.class);
    /**
     * The large artwork sits under /images and is loaded directly, with no new-ui or old-ui
     * variant.
     */
    public static final Icon CopilotBig = IconLoader.getIcon("/images/copilot_big.svg", CopilotIcons.class);
    public static final Icon CopilotChatBig = IconLoader.getIcon("/images/copilot_chat_big.svg", CopilotIcons.class);
    public static final Icon CopilotNotAvailableBig = IconLoader.getIcon("/images/copilot_not_available_big.svg", CopilotIcons.class);
    public static final Icon CodeReview = IconLoader.getIcon("/icons/code_review.svg", CopilotIcons.class);

    public static final Icon Up = AllIcons.Chooser.Top;
    public static final Icon Down = AllIcons.Chooser.Bottom;

    public static final Icon Tag = IconLoader.getIcon("/icons/tag.svg", CopilotIcons.class);


    public static final Icon Diff = IconLoader.getIcon("/icons/diff.svg", CopilotIcons.class);

    // Picks the icon variant matching the new or old IDE UI.
    private static Icon forUi(String iconFileName) {
        // Checked again on every call, but every call comes from a static initializer, so all
        // forUi icons see the same mode unless it changes mid-initialization.
        if (UiVersionUtil.INSTANCE.isNewUIEnabled()) {
            // The name is appended unchanged, so "archive.svg" becomes
            // "/icons/new-ui/archive.svg"; every forUi name needs a file in both folders.
            return IconLoader.getIcon("/icons/new-ui/" + iconFileName, CopilotIcons.class);
        }
        // Any case other than the new UI, including a false result from the check, falls back to
        // the old-ui folder.
        return IconLoader.getIcon("/icons/old-ui/" + iconFileName, CopilotIcons.class);
    }
}
