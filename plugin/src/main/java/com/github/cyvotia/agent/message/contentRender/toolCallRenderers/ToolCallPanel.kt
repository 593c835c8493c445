/*
 * Builds the chat row that shows one agent tool call: a status icon, a one-line summary and, when
 * the renderer built by ToolContentRendererFactory reports expandable content, a hidden details
 * panel that a click on the header toggles. The companion object classifies tool names and offers
 * three factories that fill the constructor differently for file, MCP and built-in tools. Passing
 * a non-blank filePath switches the header to file mode, which shows the file name with an action
 * prefix and result suffix. In the generic mode it shows the tool name or progress text. A file
 * row may also open the file, a pending diff, or an in-memory snapshot diff, and dispose closes
 * any snapshot editor tab this panel opened.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.message.contentRender.ProgressMessageComponent
import com.github.cyvotia.chat.conversation.agent.rpc.message.ToolCallResultData
import com.github.cyvotia.diff.BuiltInDiffService
import com.github.cyvotia.diff.DiffMode
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.manager.StickyScrollingManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.RoundedLineBorder
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Container
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Panel component for displaying tool call execution status and details.
 * Supports both MCP tools and built-in tools with expandable details and error display.
 *
 * For file tools (create_file, replace_string_in_file, etc.), shows a simpler UI:
 * - Single row with status icon + filename + status message
 *
 * For other tools, shows a single-line summary; when the content renderer provides
 * expandable content, clicking the header toggles the details.
 *
 * Delegates content rendering to specialized ToolContentRenderer implementations.
 */
class ToolCallPanel internal constructor(
  private val project: Project,
  private val toolName: String,
  private val status: ToolCallStatus,
  private val progressMessage: String? = null,
  private val error: String? = null,
  private val toolIcon: Icon? = null,
  private val results: List<ToolCallResultData>? = null,
  private val useClickableLinks: Boolean = false,
  // File-specific properties
  private val filePath: String? = null,
  private val fileStatusMessage: String? = null,
  private val expandableContent: String? = null,
  private val isMcpTool: Boolean = false,
  private val input: Map<String, Any?>? = null,
  private val inputMessage: String? = null,
  private val diffSnapshot: ToolCallDiffSnapshot? = null,
) : JPanel(GridBagLayout()), Disposable {

  companion object {
    /**
     * Base names that get the file-mode row. Namespace prefixes are stripped before lookup, so
     * "ns.read_file" matches.
     */
    private val FILE_TOOL_NAMES = setOf(
      "create_file",
      "read_file",
      "replace_string_in_file",
      "edit_file",
      "insert_edit_into_file",
    )

    /**
     * Same as FILE_TOOL_NAMES without read_file, so reading a file counts as a file tool but never
     * as an edit tool.
     */
    private val EDIT_TOOL_NAMES = setOf(
      "create_file",
      "replace_string_in_file",
      "edit_file",
      "insert_edit_into_file",
    )

    /**
     * Get appropriate icon for tool based on its name.
     */
    fun getToolIcon(toolName: String): Icon? {
      // Only the text after the last dot is compared, and a name with no dot is used whole, so
      // "server.grep_search" and "grep_search" both map to the search icon, while unknown names
      // return null.
      val baseName = toolName.substringAfterLast(".")
      return when (baseName) {
        "list_dir" -> CopilotIcons.Archive
        "semantic_search" -> CopilotIcons.Search
        "grep_search" -> CopilotIcons.Search
        "run_in_terminal" -> AllIcons.Debugger.Console
        "get_terminal_output" -> AllIcons.Debugger.Console
        "fetch_webpage" -> CopilotIcons.Web
        "get_errors" -> CopilotIcons.Error
        else -> null
      }
    }

    /**
     * Check if the tool should show file-specific UI (simplified single-row display).
     */
    fun isFileTool(toolName: String): Boolean {
      // "x.create_file" gives true; "create_file_v2" gives false because matching is exact on the
      // base name.
      val baseName = toolName.substringAfterLast(".")
      return FILE_TOOL_NAMES.contains(baseName)
    }

    /**
     * Check if the tool is an edit tool (create, replace, insert).
     */
    fun isEditTool(toolName: String): Boolean {
      // "read_file" returns false here although isFileTool returns true for it.
      val baseName = toolName.substringAfterLast(".")
      return EDIT_TOOL_NAMES.contains(baseName)
    }

    /**
     * Factory method for file tools - shows simplified single row UI.
     *
     * @param project The current project
     * @param toolName The tool name (e.g., "create_file", "replace_string_in_file")
     * @param filePath The path to the file being operated on
     * @param status The current tool call status
     * @param error Optional error message
     * @param statusMessage Optional custom status message (e.g., "Edited ProgressDTO.kt")
     * @param expandableContent Optional content for expandable details
     * @param diffSnapshot Optional diff snapshot containing original/updated content for read-only diff viewing
     */
    fun forFileTool(
      project: Project,
      toolName: String,
      filePath: String,
      status: ToolCallStatus,
      error: String? = null,
      statusMessage: String? = null,
      expandableContent: String? = null,
      diffSnapshot: ToolCallDiffSnapshot? = null,
    ): ToolCallPanel {
      // Forces clickable links off, leaves progressMessage, results and input null, and passes the
      // path, which makes isFileMode true for any non-blank path.
      return ToolCallPanel(
        project = project,
        toolName = toolName,
        status = status,
        progressMessage = null,
        error = error,
        toolIcon = null,
        results = null,
        useClickableLinks = false,
        filePath = filePath,
        fileStatusMessage = statusMessage,
        expandableContent = expandableContent,
        isMcpTool = false,
        input = null,
        inputMessage = null,
        diffSnapshot = diffSnapshot,
      )
    }

    /**
     * Factory method for MCP tools.
     */
    fun forMcpTool(
      project: Project,
      toolName: String,
      status: ToolCallStatus,
      progressMessage: String?,
      error: String?,
      results: List<ToolCallResultData>?,
      input: Map<String, Any?>? = null,
      inputMessage: String? = null,
    ): ToolCallPanel {
      // The only factory that turns useClickableLinks on, so a progress message for an MCP tool
      // becomes a ProgressMessageComponent; filePath stays null, so the row always uses the
      // generic layout.
      return ToolCallPanel(
        project = project,
        toolName = toolName,
        status = status,
        progressMessage = progressMessage,
        error = error,
        toolIcon = null,
        results = results,
        useClickableLinks = true,
        isMcpTool = true,
        input = input,
        inputMessage = inputMessage,
      )
    }

    /**
     * Factory method for built-in tools.
     */
    fun forBuiltInTool(
      project: Project,
      toolName: String,
      status: ToolCallStatus,
      progressMessage: String?,
      error: String?,
      results: List<ToolCallResultData>? = null,
      input: Map<String, Any?>? = null,
    ): ToolCallPanel {
      // Like forMcpTool but with plain-label text and no inputMessage. The renderer factory
      // receives isMcpTool = false, and the details panel gets the wider left inset.
      return ToolCallPanel(
        project = project,
        toolName = toolName,
        status = status,
        progressMessage = progressMessage,
        error = error,
        toolIcon = null,
        results = results,
        useClickableLinks = false,
        isMcpTool = false,
        input = input,
      )
    }
  }

  /**
   * isFileMode is computed inline here because the isFileMode property is declared below and would
   * still hold false if read during this initializer; Kotlin runs property initializers in
   * declaration order.
   */
  private val contentRenderer: ToolContentRenderer = ToolContentRendererFactory.create(
    project = project,
    toolName = toolName,
    status = status,
    error = error,
    results = results,
    input = input,
    inputMessage = inputMessage,
    expandableContent = expandableContent,
    isMcpTool = isMcpTool,
    isFileMode = filePath != null && filePath.isNotBlank(),
  )

  /**
   * A blank path such as "  " counts as not file mode, so createFileModeCenter, which dereferences
   * filePath, is only reached with a usable path.
   */
  private val isFileMode: Boolean = filePath != null && filePath.isNotBlank()
  /**
   * Fixed at construction. It decides the hand cursor, the click listener, the rounded border,
   * whether a details panel exists and which chevron is shown.
   */
  private val hasExpandableContent: Boolean = contentRenderer.hasExpandableContent()
  /**
   * Starts collapsed; toggleExpansion is the only writer.
   */
  private var isExpanded = false
  /**
   * Stays null when there is no expandable content, which is why toggleExpansion uses a safe call.
   */
  private var detailsPanel: JPanel? = null
  private var toggleIcon: JLabel? = null // Chevron icon on the right
  private var containerPanel: BorderedContainerPanel? = null // Border only wraps header + details
  private var statusIconLabel: JLabel? = null // Status icon (also expand/collapse indicator when hasExpandableContent)
  /**
   * Held so a second click can bring the same tab to the front and so dispose can close it.
   */
  private var snapshotFile: LightVirtualFile? = null // Read-only snapshot file opened for diff viewing

  /**
   * Runs after every property initializer above, so contentRenderer and hasExpandableContent are
   * ready when the inner panels query them.
   */
  init {
    isOpaque = false
    border = Style.Borders.AgentToolCallPanelBorder

    // Setup the main panel layout using GridBagConstraints
    val gbc = GridBagConstraints().apply {
      // A single grid cell with horizontal fill and weight 1.0 lets the bordered container stretch
      // to the row width while staying at the top-left.
      gridx = 0
      gridy = 0
      fill = GridBagConstraints.HORIZONTAL
      weightx = 1.0
      anchor = GridBagConstraints.NORTHWEST
    }

    // Main container with border - Use custom BorderedContainerPanel
    containerPanel = BorderedContainerPanel(hasExpandableContent)

    // Header panel with status icon and content
    val headerPanel = createHeaderPanel()
    // BoxLayout on the Y axis stacks children in insertion order, so the header must be added
    // before the details panel to stay on top.
    containerPanel!!.add(headerPanel)

    // Details panel is only created when there is expandable content
    if (hasExpandableContent) {
      // Built once, up front, and only hidden or shown afterwards; the renderer's
      // createDetailsContent is therefore called a single time per panel.
      detailsPanel = createDetailsPanel().apply {
        isVisible = false // Start collapsed
      }
      containerPanel!!.add(detailsPanel!!)
    }

    // Add the container panel to main panel
    add(containerPanel!!, gbc)
  }

  /**
   * Custom container panel that only draws border around header and details, not around message text.
   */
  private inner class BorderedContainerPanel(private val expandable: Boolean) : JPanel() {
    /**
     * Transparent so the chat background shows through; children stack vertically.
     */
    init {
      isOpaque = false
      layout = BoxLayout(this, BoxLayout.Y_AXIS)

      // Only non-reference-style expandable rows get the rounded outline; every other row is drawn
      // without a frame.
      if (expandable && !contentRenderer.usesReferenceStyleRendering()) {
        border = RoundedLineBorder(
          Style.Colors.ToolCall.Border,
          Style.Dimensions.CORNER_RADIUS_LARGE,
          Style.Dimensions.BORDER_WIDTH,
        )
      }
    }
  }

  /**
   * Create the header panel with status icon, filename, and stats.
   * Uses BorderLayout to ensure the text content is vertically centered when there are multiple lines.
   */
  private fun createHeaderPanel(): JPanel {
    // BorderLayout keeps the status icon at the left edge and the chevron at the right, while the
    // center text takes the remaining width.
    val headerPanel = JPanel(BorderLayout(Style.Dimensions.GAP_MEDIUM, 0)).apply {
      isOpaque = false
      // Use smaller vertical padding for more compact layout
      val verticalPadding = if (hasExpandableContent && !contentRenderer.usesReferenceStyleRendering()) Style.Dimensions.PADDING_SMALL else Style.Dimensions.PADDING_TINY
      // Framed rows get PADDING_SMALL above and below, all others the tighter PADDING_TINY, so
      // unframed rows sit closer together.
      border = BorderFactory.createEmptyBorder(
        verticalPadding,
        Style.Dimensions.PADDING_MEDIUM,
        verticalPadding,
        Style.Dimensions.PADDING_SMALL,
      )
      // Make clickable if we have details to show
      cursor = if (hasExpandableContent) {
        Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      } else {
        Cursor.getDefaultCursor()
      }

      // The whole header is the click target, not just the chevron, and the listener exists only
      // when there is something to expand.
      if (hasExpandableContent) {
        addMouseListener(object : MouseAdapter() {
          override fun mouseClicked(e: MouseEvent) {
            toggleExpansion()
          }
        })
      }
    }

    // Left: Status icon (BorderLayout.WEST)
    val statusIcon = createStatusIcon()
    headerPanel.add(statusIcon, BorderLayout.WEST)

    // Center: Create content based on mode (BorderLayout.CENTER)
    val contentPanel = if (isFileMode) {
      // File mode wins over any progress message or tool icon, which the file-mode center never
      // reads.
      createFileModeCenter()
    } else {
      createGenericModeCenter()
    }
    headerPanel.add(contentPanel, BorderLayout.CENTER)

    // Right: Chevron icon - only for expandable content
    // When the renderer uses the chevron as status icon, the status icon already serves as the expand/collapse indicator.
    if (hasExpandableContent && !contentRenderer.usesChevronAsStatusIcon()) {
      // Added only when the status icon is not already acting as the chevron, so an expandable row
      // never shows two toggles.
      val chevronLabel = JLabel(CopilotIcons.ChevronRight)
      chevronLabel.foreground = Style.Colors.SECONDARY_TEXT
      chevronLabel.border = BorderFactory.createEmptyBorder(0, Style.Dimensions.PADDING_SMALL, 0, 0)
      toggleIcon = chevronLabel
      headerPanel.add(chevronLabel, BorderLayout.EAST)
    }

    return headerPanel
  }

  /**
   * Create the center component for file mode: [action] [icon] [filename] [result]
   */
  private fun createFileModeCenter(): JPanel {
    // Extract the filename and get the appropriate file type icon
    val fileName = File(filePath!!).name
    // fileName is only the last path segment, for example "/src/main/Foo.kt" gives "Foo.kt", and
    // the icon is looked up by that name alone.
    val fileIcon = FileUtil.getFileIcon(project = project, file = null, fileName = fileName)

    // No diff stats are shown in the header
    val effectiveDiffStats: Pair<Int, Int>? = null

    // Parse the status message into action prefix and result suffix
    val (actionPrefix, resultSuffix) = parseStatusMessage()
    val isInteractive = false

    // Create the file component with diff stats
    return createFileComponent(
      fileIcon = fileIcon,
      fileName = fileName,
      diffStatsSnapshot = effectiveDiffStats,
      actionPrefix = actionPrefix,
      resultSuffix = resultSuffix,
      isInteractive = isInteractive,
    )
  }

  /**
   * Parse the status message to extract action prefix and result suffix.
   * Example inputs:
   * - "Edited ProgressDTO.kt" -> actionPrefix="Edited", resultSuffix="ProgressDTO.kt"
   * - "Created TestFile.kt" -> actionPrefix="Created", resultSuffix="TestFile.kt"
   */
  private fun parseStatusMessage(): Pair<String, String> {
    // Without a custom message the status default is used; for SUCCESS that is "completed
    // successfully.", which starts with no listed verb and so ends up whole in the result suffix.
    val statusMessage = fileStatusMessage ?: getDefaultFileStatusMessage()

    // Common action verbs (case insensitive)
    val actions = listOf("Edited", "Created", "Read", "Deleted", "Modified", "Updated")

    // Verbs are tried in list order and the first prefix match wins.
    for (action in actions) {
      if (statusMessage.startsWith(action, ignoreCase = true)) {
        // This action found, get the rest of the message
        val afterAction = statusMessage.substring(action.length).trimStart()
        // "Edited ProgressDTO.kt" gives ("Edited", "ProgressDTO.kt"); the returned verb is the
        // list entry, and the space after it is trimmed away.
        return Pair(action, afterAction)
      }
    }

    // No action found, use entire message as result
    return Pair("", statusMessage)
  }

  /**
   * Create the file component with icon, filename, and diff stats.
   */
  private fun createFileComponent(
    fileIcon: Icon,
    fileName: String,
    diffStatsSnapshot: Pair<Int, Int>?,
    actionPrefix: String,
    resultSuffix: String,
    isInteractive: Boolean,
  ): JPanel {
    // Both counters start hidden and stay hidden unless a snapshot with at least one changed line
    // is supplied.
    val addedLabel = JLabel().apply {
      foreground = Style.Colors.AddedLinesColor
      isVisible = false
    }
    val deletedLabel = JLabel().apply {
      foreground = Style.Colors.DeletedLinesColor
      isVisible = false
    }

    // Update diff stats if available
    if (diffStatsSnapshot != null) {
      val (added, deleted) = diffStatsSnapshot
      // With (3, 0) both labels appear as "+3" and "-0"; with (0, 0) neither appears.
      if (added > 0 || deleted > 0) {
        addedLabel.text = "+$added"
        addedLabel.isVisible = true
        deletedLabel.text = "-$deleted"
        deletedLabel.isVisible = true
      }
    }

    // Create the inner panel that contains: [action text] [filename pill] [result text]
    val innerPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
      // The FlowLayout gap is zero, so spacing comes from the four-pixel scaled borders on the
      // prefix and suffix labels instead.
      isOpaque = false
    }

    // Add action prefix if present (normal text, left of the pill)
    if (actionPrefix.isNotEmpty()) {
      // An empty prefix adds no label, so a message with no known verb starts directly with the
      // file pill.
      val actionLabel = JLabel(actionPrefix).apply {
        foreground = Style.Colors.SECONDARY_TEXT
        border = BorderFactory.createEmptyBorder(0, 0, 0, JBUI.scale(4))
      }
      innerPanel.add(actionLabel)
    }

    // Filename pill area (clickable only when interactive)
    val filenamePill = if (isInteractive) {
      // The interactive area receives the diff-stat labels; the static one never shows them.
      createInteractiveFileArea(fileIcon, fileName, addedLabel, deletedLabel)
    } else {
      createStaticFileArea(fileIcon, fileName)
    }
    innerPanel.add(filenamePill)

    // Add result suffix if present (normal text, right of the pill)
    if (resultSuffix.isNotEmpty()) {
      // The left border mirrors the prefix label's right border, giving equal four-pixel gaps on
      // both sides of the pill.
      val resultLabel = JLabel(resultSuffix).apply {
        foreground = Style.Colors.SECONDARY_TEXT
        border = BorderFactory.createEmptyBorder(0, JBUI.scale(4), 0, 0)
      }
      innerPanel.add(resultLabel)
    }

    return innerPanel
  }

  /**
   * Create a static (non-clickable) file area with icon and filename.
   */
  private fun createStaticFileArea(fileIcon: Icon, fileName: String): JPanel {
    // Zero gaps with a four-pixel right border on the icon keep the icon and name tight while
    // still separated.
    val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
      isOpaque = false
    }

    val fileIconLabel = JLabel(fileIcon).apply {
      border = BorderFactory.createEmptyBorder(0, 0, 0, JBUI.scale(4))
    }
    panel.add(fileIconLabel)

    val filenameLabel = JLabel(fileName).apply {
      foreground = Style.Colors.PRIMARY_TEXT
    }
    panel.add(filenameLabel)

    return panel
  }

  /**
   * Create an interactive file area with hover effect.
   * Uses a JPanel with custom painting for precise control over hover background appearance.
   */
  private fun createInteractiveFileArea(fileIcon: Icon, fileName: String, addedLabel: JLabel, deletedLabel: JLabel): JPanel {
    // Use FlowLayout for horizontal layout with consistent spacing
    val panel = object : JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0)) {
      // Per-panel hover flag read by paintComponent; the mouse listener below sets it and
      // repaints.
      private var isHovered = false

      // The rounded background is painted before super.paintComponent so the child labels draw
      // over it; the panel is non-opaque, so super does not fill over the highlight.
      override fun paintComponent(g: Graphics) {
        if (isHovered) {
          // Drawing on a copy keeps the antialiasing hint and color from leaking into the caller's
          // Graphics, and the copy is disposed afterwards.
          val g2 = g.create() as Graphics2D
          g2.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON,
          )
          g2.color = Style.Colors.multiUIGrey3
          g2.fillRoundRect(
            0,
            0,
            width,
            height,
            JBUI.scale(6),
            JBUI.scale(6),
          )
          g2.dispose()
        }
        super.paintComponent(g)
      }

      init {
        // Must stay non-opaque; otherwise Swing would fill the full rectangle and the rounded
        // hover corners would disappear.
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        // Padding is applied via border, not FlowLayout, to avoid affecting component-to-component gaps
        border = BorderFactory.createEmptyBorder(JBUI.scale(2), JBUI.scale(0), JBUI.scale(2), JBUI.scale(0))

        val fileIconLabel = JLabel(fileIcon)
        add(fileIconLabel)

        val filenameLabel = JLabel(fileName).apply {
          foreground = Style.Colors.PRIMARY_TEXT
        }
        add(filenameLabel)
        add(addedLabel)
        add(deletedLabel)

        // Clicking the pill opens the file or a diff, and entering or leaving toggles the hover
        // highlight.
        addMouseListener(object : MouseAdapter() {
          override fun mouseClicked(e: MouseEvent) {
            openFileOrShowDiff()
          }

          override fun mouseEntered(e: MouseEvent) {
            isHovered = true
            repaint()
          }

          override fun mouseExited(e: MouseEvent) {
            isHovered = false
            repaint()
          }
        })
      }
    }

    return panel
  }

  /**
   * Open the file or show diff based on diff mode setting and whether there's a pending diff.
   * If a diffSnapshot is available, it shows the diff directly instead of reading from disk.
   */
  private fun openFileOrShowDiff() {
    // Guard and smart cast: after this check filePath is known to be non-null for the lookups
    // below.
    if (filePath.isNullOrBlank()) return

    // The plain lookup reads only the cached file system; refreshAndFindFileByPath refreshes
    // first, which finds a file created on disk since the last scan. If both fail the click does
    // nothing.
    val virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath)
      ?: LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath) // Try to refresh if file not found
      ?: return

    // A file deleted after lookup yields an invalid VirtualFile, and the click is ignored.
    if (!virtualFile.isValid) return

    // Tier 1: If we have a stored snapshot, show the diff directly without reading from disk.
    val snapshot = this.diffSnapshot
    // A snapshot takes priority over the diff-mode setting, so no pending-diff query runs when
    // stored contents exist.
    if (snapshot != null && snapshot.hasDiff()) {
      showSnapshotDiff(virtualFile, snapshot)
      return
    }

    // Tier 2: Check for a pending diff via DiffService / BuiltInDiffService
    val settings = CopilotApplicationSettings.settings()
    // The setting decides both which service is asked about a pending diff and how that diff is
    // opened.
    val diffMode = settings.diffMode

    // No else branch: the when covers INLINE and BUILT_IN, so a new DiffMode value would fail to
    // compile here.
    val hasDiff = when (diffMode) {
      DiffMode.INLINE -> DiffService.getInstance(project).hasPendingDiff(virtualFile)
      DiffMode.BUILT_IN -> BuiltInDiffService.getInstance(project).hasPendingDiff(virtualFile)
    }

    when {
      // In INLINE mode a pending diff is shown by opening the file itself, while BUILT_IN opens
      // the service's separate diff editor.
      hasDiff -> when (diffMode) {
        // Has diff - show the diff
        DiffMode.INLINE -> FileEditorManager.getInstance(project).openFile(virtualFile, true)
        DiffMode.BUILT_IN -> BuiltInDiffService.getInstance(project).openDiffEditor(virtualFile)
      }

      // No diff - open the file directly
      else -> FileEditorManager.getInstance(project).openFile(virtualFile, true)
    }
  }

  /**
   * Show a read-only diff directly from stored snapshot content.
   * The snapshot is opened as a LightVirtualFile holding the original content,
   * and the diff against the updated content is shown on it.
   * If the snapshot file is already open, it is brought to front instead.
   */
  private fun showSnapshotDiff(virtualFile: VirtualFile, snapshot: ToolCallDiffSnapshot) {
    // Called only after the target file resolved; its name and file type give the snapshot tab its
    // title and highlighting.
    val fileEditorManager = FileEditorManager.getInstance(project)

    // Reuses the existing tab while it is still open; if the user closed it, a fresh
    // LightVirtualFile replaces the stored one.
    if (snapshotFile != null && fileEditorManager.isFileOpen(snapshotFile!!)) {
      fileEditorManager.openFile(snapshotFile!!, true)
      return
    }

    // Taken from the real file so the in-memory copy gets the same highlighting, for example
    // Kotlin for "Foo.kt".
    val fileType = FileTypeRegistry.getInstance().getFileTypeByFile(virtualFile)

    // The in-memory file holds the original text and is titled "<name> (read-only snapshot)", so
    // it never touches the file on disk.
    snapshotFile = LightVirtualFile(
      virtualFile.name + " (read-only snapshot)",
      fileType,
      snapshot.originalContent,
    )

    // Keep the file writable while the diff is being set up
    snapshotFile!!.isWritable = true

    // Open the file first to establish the editor and PSI
    val editors = fileEditorManager.openFile(snapshotFile!!, true)

    // Show the diff between the updated content and the original baseline
    if (editors.isNotEmpty()) {
      // The diff is only set up when openFile returned at least one editor.
      val diffService = DiffService.getInstance(project)
      diffService.showDiff(
        snapshotFile!!,
        snapshot.updatedContent,
        snapshot.originalContent,
        true,
        true,
      )

      // Restore read-only flag after diff is set up
      snapshotFile!!.isWritable = false
    }
  }

  /**
   * Used only when no custom file status message was given; the when is exhaustive over all four
   * statuses.
   */
  private fun getDefaultFileStatusMessage(): String {
    return when (status) {
      ToolCallStatus.RUNNING -> "Processing..."
      ToolCallStatus.SUCCESS -> "completed successfully."
      ToolCallStatus.ERROR -> "Operation failed."
      ToolCallStatus.CANCELLED -> "Operation cancelled."
    }
  }

  /**
   * Create the center component for generic mode: [tool icon] [tool name/progress] [status suffix]
   */
  private fun createGenericModeCenter(): JPanel {
    // Zero gaps; the tool icon's right border supplies the only spacing before the text.
    val contentPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
      isOpaque = false
      // No vertical padding needed - let BorderLayout handle centering
    }

    // Tool icon
    if (toolIcon != null) {
      val toolIconLabel = JLabel(toolIcon).apply {
        border = BorderFactory.createEmptyBorder(0, 0, 0, Style.Dimensions.GAP_SMALL)
      }
      contentPanel.add(toolIconLabel)
    }

    // Main content (progress message or tool name) - use ProgressMessageComponent for clickable links
    val displayText = progressMessage ?: formatToolName(toolName)

    // Both conditions are required: an MCP tool without progress text falls back to a plain label
    // showing the formatted tool name.
    if (useClickableLinks && progressMessage != null) {
      // Use ProgressMessageComponent to make file paths and commands clickable
      val progressMsgComponent = ProgressMessageComponent(project)
      val clickableComponent = progressMsgComponent.createComponent(progressMessage)
      contentPanel.add(clickableComponent)
    } else {
      // Simple label for tools without clickable links, using secondary text color
      val mainLabel = JLabel(displayText).apply {
        foreground = Style.Colors.SECONDARY_TEXT
      }
      contentPanel.add(mainLabel)
    }

    // Status text suffix (without icon)
    val statusText = contentRenderer.getStatusSuffix()
    // The suffix comes from the renderer and is appended only when non-empty, so no gap label is
    // left behind.
    if (statusText.isNotEmpty()) {
      val statusLabel = JLabel(statusText).apply {
        foreground = Style.Colors.SECONDARY_TEXT
      }
      contentPanel.add(statusLabel)
    }

    return contentPanel
  }

  /**
   * Create details panel with delegated content.
   */
  private fun createDetailsPanel(): JPanel {
    // BorderLayout CENTER lets the renderer's content take the full width under the header.
    val detailsPanel = JPanel(BorderLayout()).apply {
      isOpaque = false
      // Three insets: reference-style content has no divider and extra side padding, MCP content
      // gets a divider with equal padding, and other tools get a divider with a wide left indent.
      border = if (contentRenderer.usesReferenceStyleRendering()) {
        BorderFactory.createEmptyBorder(
          Style.Dimensions.PADDING_SMALL,
          Style.Dimensions.PADDING_XLARGE,
          Style.Dimensions.PADDING_MEDIUM,
          Style.Dimensions.PADDING_XLARGE,
        )
      } else if (isMcpTool) {
        // MCP tools: add separator line and even padding
        BorderFactory.createCompoundBorder(
          BorderFactory.createMatteBorder(1, 0, 0, 0, Style.Colors.ToolCall.Separator),
          BorderFactory.createEmptyBorder(
            Style.Dimensions.PADDING_MEDIUM,
            Style.Dimensions.PADDING_MEDIUM,
            Style.Dimensions.PADDING_MEDIUM,
            Style.Dimensions.PADDING_MEDIUM,
          ),
        )
      } else {
        // The 30-pixel scaled left inset makes built-in details start further right than the other
        // two variants.
        BorderFactory.createCompoundBorder(
          // Add a horizontal divider line at the top
          BorderFactory.createMatteBorder(1, 0, 0, 0, Style.Colors.ToolCall.Separator),
          // Main padding
          BorderFactory.createEmptyBorder(
            Style.Dimensions.PADDING_MEDIUM,
            JBUI.scale(30),
            Style.Dimensions.PADDING_MEDIUM,
            Style.Dimensions.PADDING_MEDIUM,
          ),
        )
      }
    }

    // Called exactly once, from the constructor path, because the details panel is never rebuilt.
    val contentPanel = contentRenderer.createDetailsContent()
    detailsPanel.add(contentPanel, BorderLayout.CENTER)

    return detailsPanel
  }

  /**
   * Only the chevron branch stores its label in statusIconLabel, so toggleExpansion changes the
   * left icon only in that mode and otherwise leaves status icons alone.
   */
  private fun createStatusIcon(): JLabel {
    // When the renderer uses the chevron as status icon, show it as the expand/collapse indicator
    if (contentRenderer.usesChevronAsStatusIcon() && hasExpandableContent) {
      // isExpanded is false during construction, so this always starts as ChevronRight.
      val icon = if (isExpanded) CopilotIcons.ChevronDown else CopilotIcons.ChevronRight
      return JLabel(icon, SwingConstants.LEFT).also { statusIconLabel = it }
    }
    // Default behavior - show status icons
    return when (status) {
      // RUNNING gets the animated spinner and no tooltip; the other states get a static icon with
      // a tooltip.
      ToolCallStatus.RUNNING -> {
        JLabel(AnimatedIcon.Default(), SwingConstants.LEFT)
      }

      ToolCallStatus.SUCCESS -> {
        JLabel(CopilotIcons.GreyCheckmark).apply {
          toolTipText = "Completed successfully"
        }
      }

      ToolCallStatus.ERROR -> {
        JLabel(CopilotIcons.ToolCallError).apply {
          toolTipText = "Operation failed"
        }
      }

      ToolCallStatus.CANCELLED -> {
        JLabel(CopilotIcons.Cancelled).apply {
          toolTipText = "Cancelled"
        }
      }
    }
  }

  /**
   * The sticky scrolling manager is notified first, before any size change.
   */
  private fun toggleExpansion() {
    // Notify sticky scrolling about the user action
    StickyScrollingManager.notifyUserAction(this)

    // Flipping the flag and visibility together keeps them in sync; both chevrons below read the
    // same flag.
    isExpanded = !isExpanded
    detailsPanel?.isVisible = isExpanded

    // Update chevron icon on the right (only if it exists)
    toggleIcon?.icon = if (isExpanded) CopilotIcons.ChevronDown else CopilotIcons.ChevronRight
    // Update status icon when chevron is used as status icon
    statusIconLabel?.icon = if (isExpanded) CopilotIcons.ChevronDown else CopilotIcons.ChevronRight

    // Changing visibility alone does not resize the row; revalidate asks for a new layout, and
    // repaint redraws the new state.
    revalidate()
    repaint()

    // Each ancestor up to the root is revalidated and repainted, so enclosing lists and scroll
    // panes recompute their heights to match the expanded or collapsed row.
    var ancestor: Container? = this.parent
    while (ancestor != null) {
      ancestor.revalidate()
      ancestor.repaint()
      ancestor = ancestor.parent
    }
  }

  /**
   * Clean up resources when this panel is disposed.
   * Drops the snapshot file reference and closes its editor tab if it is still open.
   */
  override fun dispose() {
    // Nothing to do when no snapshot was ever opened.
    val fileToClose = snapshotFile ?: return
    // The field is cleared before scheduling, so a second dispose returns early and cannot queue
    // another close.
    snapshotFile = null
    // Close the editor tab later on the EDT
    ApplicationManager.getApplication().invokeLater {
      // The project may be closed before the task runs, and getting its FileEditorManager then is
      // skipped.
      if (!project.isDisposed) {
        val editorManager = FileEditorManager.getInstance(project)
        if (editorManager.isFileOpen(fileToClose)) {
          editorManager.closeFile(fileToClose)
        }
      }
    }
  }

  /**
   * Turns "ns.run_in_terminal" into "Run in terminal": the prefix goes, underscores become spaces,
   * and only the first character is uppercased.
   */
  private fun formatToolName(name: String): String {
    // Remove namespace prefix if present
    val baseName = name.substringAfterLast(".")
    // Convert underscores to spaces and capitalize the first letter
    return baseName.replace("_", " ")
      .replaceFirstChar { it.uppercase() }
  }
}
