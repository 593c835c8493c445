/*
 * Builds a list of file references, one ReferenceStyleItemComponent per row, with a left accent
 * line made of a margin, a coloured stripe and a gap. The companion factories turn raw tool output
 * lines (directory entries or grep matches) into ReferenceStyleItem values. Each path is resolved
 * to a VirtualFile by trying it as a URL, then as a path, then relative to the project. The
 * constructor stacks all rows in one GridBag column. It places that column directly, or inside a
 * vertical scroll pane capped at maxVisibleItems rows when there are more items. Preferred and
 * minimum heights come from the fixed ITEM_HEIGHT, not from the rows' own layout.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.openapi.util.io.FileUtil as IoFileUtil

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

/**
 * Panel that displays a list of items using ReferenceStyleItemComponent,
 * with a left accent line, wrapped in a JBScrollPane when there are more than maxVisibleItems items.
 */
class ReferenceStyleListPanel(
    private val project: Project,
    private val items: List<ReferenceStyleItem>,
    private val maxVisibleItems: Int = 5,
) : JPanel(BorderLayout()) {

    /**
     * Holds every row in a single column and is transparent, so the parent's background shows
     * through.
     */
    private val listPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
        isFocusable = false
    }
    /**
     * One constraints object is reused for every add, which works because GridBagLayout copies
     * constraints when a component is added. RELATIVE gridy stacks each row below the previous
     * one, and weightx 1.0 with HORIZONTAL fill stretches rows to the full width.
     */
    private val gridBagConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = GridBagConstraints.RELATIVE
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        insets = JBUI.emptyInsets()
    }

    init {
        isOpaque = false
        isFocusable = false

        // Add a custom left matte border for the accent line
        val lineColor = Style.Colors.ToolCall.Separator
        // The total left inset is LINE_LEFT_MARGIN plus BORDER_WIDTH plus LINE_TO_ICON_GAP. Top
        // and bottom insets are all zero, so the size overrides add no extra height from this
        // border.
        border = BorderFactory.createCompoundBorder(
            // Outer border: empty space for margin
            BorderFactory.createEmptyBorder(0, LINE_LEFT_MARGIN, 0, 0),
            BorderFactory.createCompoundBorder(
                // Middle border: the visible line
                BorderFactory.createMatteBorder(
                    0,
                    Style.Dimensions.BORDER_WIDTH,
                    0,
                    0,
                    lineColor,
                ),
                // Inner border: space between line and content
                BorderFactory.createEmptyBorder(
                    0,
                    LINE_TO_ICON_GAP,
                    0,
                    0,
                ),
            ),
        )

        items.forEach { item ->
            listPanel.add(ReferenceStyleItemComponent(project, item), gridBagConstraints)
        }

        val scrollPane: JBScrollPane
        // The comparison is strict: with the default of 5, five items render without scrolling and
        // six get a scroll pane.
        if (items.size > maxVisibleItems) {
            // Caps the viewport at whole rows: with the default this is 5 × (ROW_HEIGHT + 2 ×
            // scaled 7).
            val contentHeight = ITEM_HEIGHT * maxVisibleItems

            scrollPane = JBScrollPane(listPanel).apply {
                isOpaque = false
                viewport.isOpaque = false
                border = BorderFactory.createEmptyBorder()
                horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
                verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED

                // Ensure scroll pane respects our height calculations
                preferredSize = Dimension(preferredSize.width, contentHeight)
                // The width is unbounded so the pane can follow the panel's width while its height
                // stays fixed.
                maximumSize = Dimension(Int.MAX_VALUE, contentHeight)
            }
            add(scrollPane, BorderLayout.CENTER)
        } else {
            // If not enough items to scroll, add listPanel directly without scroll pane
            add(listPanel, BorderLayout.CENTER)
        }
    }

    /**
     * The row count is capped at maxVisibleItems. For example, 3 items with a cap of 5 give 3 ×
     * ITEM_HEIGHT, 8 items give 5 × ITEM_HEIGHT, and an empty list gives 0.
     */
    private fun getContentHeight(): Int {
        val visibleCount = minOf(items.size, maxVisibleItems)
        return ITEM_HEIGHT * visibleCount
    }

    /**
     * Only the height is replaced, including the border's vertical insets; the width still comes
     * from the normal layout computation.
     */
    override fun getPreferredSize(): Dimension {
        val contentHeight = getContentHeight()
        val insets = this.insets // Get insets from this panel's border
        return Dimension(super.getPreferredSize().width, contentHeight + insets.top + insets.bottom)
    }

    /**
     * Uses the same height as the preferred size, so the panel never shrinks vertically below its
     * rows, while the width may drop to MIN_WIDTH_SMALL.
     */
    override fun getMinimumSize(): Dimension {
        val contentHeight = getContentHeight()
        val insets = this.insets
        return Dimension(Style.Dimensions.MIN_WIDTH_SMALL, contentHeight + insets.top + insets.bottom)
    }

    companion object {
        /**
         * Written to only when path resolution throws.
         */
        private val log: Logger = GitHubLogger(ReferenceStyleListPanel::class.java)

        /**
         * These are getters rather than stored values, so each access re-reads the style and
         * re-applies JBUI scaling.
         */
        internal val ROW_HEIGHT: Int
            get() = Style.Dimensions.LINE_HEIGHT_LIST

        // Vertical spacing between list items.
        internal val VERTICAL_SPACING: Int get() = JBUI.scale(7)
        /**
         * Assumed height of every row, including spacing above and below; both the scroll pane
         * height and the size overrides multiply it by a row count.
         */
        private val ITEM_HEIGHT: Int get() = ROW_HEIGHT + VERTICAL_SPACING * 2

        // Left line styling constants
        private val LINE_TO_ICON_GAP: Int get() = Style.Dimensions.GAP_LARGE
        private val LINE_LEFT_MARGIN: Int get() = JBUI.scale(4)

        /**
         * Creates a ReferenceStyleListPanel from directory listing results
         */
        fun fromDirectoryListing(
            project: Project,
            items: List<String>,
            baseDirectory: String? = null,
        ): ReferenceStyleListPanel {
            // A trailing "/" marks a directory: "src/" is shown as "src" with a folder icon.
            val referenceItems = items.map { item ->
                val isDirectory = item.endsWith("/")
                val displayName = if (isDirectory) item.dropLast(1) else item

                // The !! makes a null icon from either branch throw instead of producing an item
                // without an icon.
                val icon: Icon = (if (isDirectory) {
                    AllIcons.Nodes.Folder
                } else {
                    FileUtil.getFileIcon(project, null, displayName)
                })!!

                // The lookup path keeps the raw item, but fullPath below is joined from
                // displayName. For example, base "/a" and item "src/" look up "/a/src/" and store
                // "/a/src". Without a base directory, both values are null.
                val virtualFile = baseDirectory?.let { baseDir ->
                    val fullPath = if (baseDir.endsWith("/")) "$baseDir$item" else "$baseDir/$item"
                    resolveVirtualFile(project, fullPath)
                }

                ReferenceStyleItem(
                    name = displayName,
                    icon = icon,
                    isDirectory = isDirectory,
                    filePath = baseDirectory?.let { baseDir -> IoFileUtil.join(baseDir, displayName) },
                    virtualFile = virtualFile,
                )
            }

            return ReferenceStyleListPanel(project, referenceItems)
        }

        /**
         * Creates a ReferenceStyleListPanel from grep search results
         */
        fun fromGrepSearchResults(project: Project, results: List<String>): ReferenceStyleListPanel {
            // Each grep line becomes one item. The whole trimmed line is used as the name, so the
            // matched content stays visible next to the path.
            val referenceItems = results.map { result ->
                // Parse grep result format: "path/to/file:line:content" or just "path/to/file"
                val (filePath, lineNumber) = parseGrepResult(result)

                // Display name: the whole trimmed result line
                val displayName = result.trim()

                // Strips both "/" and "\" separators so Unix and Windows paths both yield the bare
                // file name for the icon lookup.
                val fileName = filePath.substringAfterLast("/").substringAfterLast("\\")
                val icon = FileUtil.getFileIcon(project, null, fileName)

                val virtualFile = resolveVirtualFile(project, filePath)

                ReferenceStyleItem(
                    name = displayName,
                    icon = icon,
                    isDirectory = false,
                    filePath = filePath,
                    virtualFile = virtualFile,
                    lineNumber = lineNumber,
                )
            }

            return ReferenceStyleListPanel(project, referenceItems)
        }

        /**
         * Returns the path and an optional line number. Input that doesn't parse comes back whole,
         * paired with null.
         */
        private fun parseGrepResult(result: String): Pair<String, Int?> {
            val lineNumberRegex = Regex(":(\\d+):")

            // Special handling for Windows paths (UNC paths starting with \\ or drive letters like C:\)
            val isUncPath = result.startsWith("\\\\")
            // A drive prefix such as "C:\" has a colon at index 1, which the plain colon split
            // below would treat as the path's end.
            val hasWindowsDrive = result.length >= 2 && result[1] == ':' && result[0].isLetter()

            if (isUncPath || hasWindowsDrive) { // Windows or UNC path
                // Takes the first ":digits:" match. The drive colon is followed by "\", not
                // digits, so it is skipped. For example, "C:\src\a.kt:12:val x" gives
                // ("C:\src\a.kt", 12). Digits too large for Int give a null line number.
                val matchResult = lineNumberRegex.find(result)
                return if (matchResult != null) {
                    val colonIndex = matchResult.range.first
                    val filePath = result.substring(0, colonIndex)
                    val lineNumber = matchResult.groupValues[1].toIntOrNull()
                    Pair(filePath, lineNumber)
                } else {
                    Pair(result, null)
                }
            }

            // For Unix paths and others: split by colons, path is the part before the first one
            val parts = result.split(":")
            // For example, "src/a.kt:12:foo" splits into ["src/a.kt", "12", "foo"] and gives
            // ("src/a.kt", 12). A bare "src/a.kt" has one part and gives (whole string, null).
            return if (parts.size >= 2 && parts[1].toIntOrNull() != null) {
                Pair(parts[0], parts[1].toIntOrNull())
            } else {
                Pair(result, null) // No line number detected, or not grep output
            }
        }

        /**
         * Tries the path as a URL, then as given, then joined to the project base path when
         * relative. It returns null if nothing is found or the project has no base path. Any
         * exception is logged and turned into null, so one bad path doesn't stop the rest of the
         * list from building.
         */
        private fun resolveVirtualFile(project: Project, path: String): VirtualFile? {
            return try {
                toVirtualFileByUrlOrNull(path) ?: run {
                    // If not a URL, try to find by path, could be relative or absolute
                    LocalFileSystem.getInstance().findFileByPath(path) ?: run {
                        // If still not found, try relative to project base path
                        project.basePath?.let { basePath ->
                            val absolutePath = if (IoFileUtil.isAbsolute(path)) path else IoFileUtil.join(basePath, path)
                            // An absolute path that already failed above is looked up again
                            // unchanged here.
                            LocalFileSystem.getInstance().findFileByPath(absolutePath)
                        }
                    }
                }
            } catch (e: Exception) {
                log.warn("Failed to resolve virtual file for path: $path", e)
                null
            }
        }
    }
}
