/*
 * Draws a file reference as a rounded, focusable chip holding a file icon, the file name and, when
 * editable, a close icon, placed left to right by a zero-gap FlowLayout. The property initializers
 * for the close and name labels run first; the init block then adds the icon, name and close in
 * that order and hooks up focus tracking. The icon starts as the file-type icon and is replaced on
 * the EDT once content exclusion and the PSI icon are known. Clicking the icon or name opens the
 * file, falling back to removal, and removal goes to the chat or agent listener according to
 * referenceType. Focus state feeds paintBorder, which draws a 1- or 2-pixel ring over the painted
 * background.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.references.AgentReferenceRemovalListener
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.references.ChatReferenceRemovalListener
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A base UI component that visually represents a single file reference within Copilot contexts.
 * Each file reference is rendered in the chat prompt or agent panel as a rounded component
 * containing the file's icon, name, and optional close button for removal.
 *
 * This component handles:
 * - Visual styling with borders and focus states
 * - File icon display based on file type and content exclusion status
 * - Clickable file name label to open the referenced file
 * - Optional close button for removing the reference (in editable mode)
 * - Focus handling for chat/agent panels
 * - Visual indicators for content-excluded or blocked files
 *
 * The component supports both editable mode (with removal capability) and read-only mode
 * (for displaying references in chat history).
 */
abstract class ReferenceComponent(
    val virtualFile: VirtualFile,
    val project: Project,
    val referenceType: ReferenceType, // Distinguishes between chat and agent
    protected val isReadOnly: Boolean = false,
    val log: Logger = GitHubLogger(ReferenceComponent::class.java),
    val psiManagerProvider: () -> PsiManager = {
        PsiManager.getInstance(project)
    },
    private val contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService(),
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {

    // Built in a base property initializer, so an override of createCloseButton runs before any
    // subclass field is set and must not depend on one.
    protected val close: JLabel? = if (!isReadOnly) createCloseButton() else null
    // Protected so subclasses can recolour it. It is not focusable, so Tab focus lands on the
    // panel itself.
    protected val fileNameLabel: JLabel = JLabel(virtualFile.name).apply {
        isFocusable = false
    }

    // Read only by paintBorderPath and kept in sync by the focus listener.
    private var hasFocus = false
    
    init {
        // Panel setup
        isOpaque = false
        // The panel must be focusable to receive the focus events that switch the border to the
        // focused style.
        isFocusable = true
        
        // Component initialization
        initializeComponent()
        setupFocusAndKeyboardListeners()
    }
    
    /**
     * Initializes the component with file icon, name, and close button.
     */
    private fun initializeComponent() {
        // Default styling can be overridden by subclasses if needed.
        border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        // Subclasses may replace this tooltip after the base constructor finishes.
        toolTipText = virtualFile.path
        
        // The call order fixes the visual order: icon, then name, then close.
        setupIcon()
        setupFileNameLabel()
        setupCloseButton()
    }
    
    private fun setupIcon() {
        // Shown at once so the chip always has an icon while the lookup below is pending.
        val defaultIcon = virtualFile.fileType.icon ?: AllIcons.FileTypes.Text
        val iconLabel = JLabel(defaultIcon).apply {
            isFocusable = false
            border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addOpenFileListener()
        }
        
        add(iconLabel)
        
        // Update icon based on content exclusion status
        CopilotPluginService.getCoroutineScope(project)?.launch(Dispatchers.EDT) {
            // Runs inside the EDT coroutine launched above, because it updates the label. When
            // getCoroutineScope returns null nothing is launched and the file-type icon stays.
            val isFileBlocked = checkIsFileBlocked()
            // iconForFile may suspend in readAction for the PSI lookup before the label is
            // updated.
            val actualIcon = iconForFile(isFileBlocked)
            iconLabel.icon = actualIcon
        }
    }
    
    /**
     * Configures the file name label with styling and behavior.
     * Applies blocked state styling and makes the label clickable.
     */
    private fun setupFileNameLabel() {
        // Unlike the icon, this is checked synchronously on the constructing thread, so the dimmed
        // name is set before the chip is first shown.
        val isFileBlocked = checkIsFileBlocked()
        
        fileNameLabel.apply {
            border = BorderFactory.createEmptyBorder(0, 0, 0, 2)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            // Only blocked files get a colour here; otherwise the label keeps the look-and-feel
            // default.
            if (isFileBlocked) {
                foreground = Style.Colors.SECONDARY_TEXT
            }
            
            addOpenFileListener()
        }
        
        add(fileNameLabel)
    }
    
    /**
     * Adds the close button if not in read-only mode.
     */
    private fun setupCloseButton() {
        if (!isReadOnly) {
            // close is null whenever isReadOnly is true, so the guard and the let test the same
            // condition.
            close?.let { add(it) }
        }
    }
    
    /**
     * Creates the close button with click handling for reference removal.
     */
    protected open fun createCloseButton() = JLabel(CopilotIcons.CloseSmall).apply {
        // mouseClicked fires only when press and release happen without the mouse moving.
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                handleRemovalAction()
            }
        })
    }
    
    /**
     * Handles reference removal based on the component's reference type.
     */
    protected open fun handleRemovalAction() {
        // Passes this component itself to the listener chosen by referenceType.
        when (referenceType) {
            ReferenceType.CHAT -> ChatReferenceRemovalListener.onReferenceRemoval(this)
            ReferenceType.AGENT -> AgentReferenceRemovalListener.onReferenceRemoval(this)
        }
    }

    /**
     * Determines the appropriate icon for the file based on file type and exclusion status.
     * Shows a Copilot-blocked icon for files that are excluded from context.
     */
    protected open suspend fun iconForFile(isBlocked: Boolean): Icon {
        // A blocked file gets the blocked icon without touching PSI.
        return if (isBlocked) {
            CopilotIcons.CopilotBlocked
        } else {
            // PSI access needs a read lock, and readAction suspends until one is held. A file with
            // no PSI file falls back to the plain text icon.
            readAction {
                val file: PsiFile? = psiManagerProvider().findFile(virtualFile)
                // Passes no Iconable flags.
                file?.getIcon(0) ?: AllIcons.FileTypes.Text
            }
        }
    }
    
    /**
     * Checks if the current file is excluded from Copilot context.
     */
    fun checkIsFileBlocked(): Boolean {
        // Exclusion is looked up by the file's URI, and the same check serves both the synchronous
        // label styling and the asynchronous icon.
        val vfsUri = virtualFile.getUri()
        return contentExclusionsStatusService.isExcluded(vfsUri)
    }
    
    /**
     * Adds mouseClicked listener for opening the file in the editor.
     */
    protected fun JLabel.addOpenFileListener() {
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                openFileOrRemove()
            }
        })
    }
    
    /**
     * Opens the file in the editor, or removes the reference if the file
     * cannot be opened.
     */
    protected open fun openFileOrRemove() {
        // Any exception while opening is treated as a dead reference: the path is logged as a
        // warning and the reference is removed.
        try {
            FileEditorManager.getInstance(project).openFile(virtualFile, true)
        } catch (e: Exception) {
            log.warn("Unable to open file: ${virtualFile.path}")
            handleRemovalAction()
        }
    }
    
    private fun setupFocusAndKeyboardListeners() {
        // Each change triggers a repaint, so paintBorderPath redraws with the new colour and
        // width.
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) {
                hasFocus = true
                repaint()
            }
            
            override fun focusLost(e: FocusEvent) {
                hasFocus = false
                repaint()
            }
        })
    }
    
    /**
     * Custom painting for the rounded background.
     */
    override fun paintComponent(g: Graphics) {
        // Draws on a copy of the graphics so the antialiasing hint does not carry over to the
        // children painted through g.
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        
        try {
            paintBackground(g2d)
            // Called with the original g after the background is drawn. Because isOpaque is false,
            // the standard panel painting fills nothing and does not cover the rounded shape.
            super.paintComponent(g)
        } finally {
            g2d.dispose()
        }
    }
    
    /**
     * Paints the background with rounded rectangle shape.
     */
    private fun paintBackground(g2d: Graphics2D) {
        g2d.color = Style.Colors.InputArea.References.Background
        
        // A single rounded rectangle with 12-pixel arcs covering the full bounds.
        val background = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
            // Outer rounded rectangle
            append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f), false)
        }
        g2d.fill(background)
    }
    
    // Does not call super, so the empty border only supplies insets and this ring is the only
    // outline drawn.
    override fun paintBorder(g: Graphics) {
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        
        try {
            paintBorderPath(g2d)
        } finally {
            g2d.dispose()
        }
    }
    
    /**
     * Paints the border with focus state styling.
     */
    private fun paintBorderPath(g2d: Graphics2D) {
        // Focus widens the ring. For a 100 by 30 chip with focus, the inner rectangle sits at
        // (2,2) and measures 96 by 26, leaving a 2-pixel ring; without focus it sits at (1,1) and
        // measures 98 by 28.
        val borderColor = if (hasFocus) Style.Colors.InputArea.FocusedBorder else Style.Colors.InputArea.References.Border
        val borderWidth = if (hasFocus) 2f else 1f
        
        // Set border color
        g2d.color = borderColor
        
        // Even-odd winding leaves only the ring between the two rectangles filled
        val border = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
            // Outer rounded rectangle
            append(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 12f, 12f), false)
            // Inner rounded rectangle (creates the border effect)
            append(RoundRectangle2D.Float(borderWidth, borderWidth, width - 2f * borderWidth, height - 2f * borderWidth, 11f, 11f), false)
        }
        // The ring is filled rather than stroked, so its width is exactly borderWidth inside the
        // bounds and is never clipped at the edges.
        g2d.fill(border)
    }
}
