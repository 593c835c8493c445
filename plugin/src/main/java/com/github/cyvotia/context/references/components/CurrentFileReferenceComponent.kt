/*
 * Shows the editor's current file as a reference chip. In editable mode an on/off switch replaces
 * the base close button and decides whether the file is included; in read-only mode a small
 * "current file" caption is appended instead. The base ReferenceComponent constructor runs first
 * and lays out the icon, name and close button. This class's property initializers and init block
 * then remove the close button, add their own control, and replace the tooltip and padding.
 * Clicking the switch runs toggleVisibility, which flips isHidden and then syncs the switch, the
 * name label colour and the paint, while the switch colours are written once into the global
 * UIManager defaults from the companion.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.ui.components.OnOffButton

import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.UIManager

/**
 * A reference component that represents the currently active file context.
 * 
 * This component displays the current file with a toggle button that allows
 * users to show/hide it from the context.
 * 
 * Key features:
 * - Toggle button to show/hide file from context (editable mode)
 * - Visual feedback when hidden (different file name color)
 * - "current file" suffix label in read-only mode
 * - Toggle button is not focusable
 */
class CurrentFileReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    referenceType: ReferenceType,
    isReadOnly: Boolean = false,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
) : ReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider, contentExclusionsStatusService) {
    
    // Starting at false makes the switch start selected and makes isFileVisible return true.
    private var isHidden = false // Default to shown (meaning included in context)
    
    // Toggle button only for editable mode (chat/agent input area)
    private val toggleButton: OnOffButton? = if (!isReadOnly) createToggleButton() else null

    // This block runs after the base constructor and after toggleButton's initializer above, so
    // toggleButton is already built here. If this block were moved above that property,
    // toggleButton would still be null when the components are set up.
    init {
        // Override the base setup to use our custom components for editable mode
        setupCurrentFileSpecificComponents()
        // Replaces the plain path tooltip that the base initializeComponent set.
        setupTooltip()
        
        // Add some margin for better spacing in input area (editable mode only)
        if (!isReadOnly) {
            // Overrides the base's 5-pixel empty border with 2 pixels top and bottom and 5 left
            // and right. The visible ring comes from paintBorder, so this only changes the insets.
            border = BorderFactory.createEmptyBorder(2, 5, 2, 5)
        }
    }
    
    /**
     * Returns whether this current file component is currently shown (included in context).
     */
    fun isFileVisible(): Boolean = !isHidden
    
    /**
     * Override component setup to use custom toggle button (editable mode) or current file label (read-only mode).
     */
    private fun setupCurrentFileSpecificComponents() {
        // Remove the default close button from base class
        close?.let { remove(it) }
        
        // Add our custom components based on mode
        toggleButton?.let {
            // Added after the base's icon and name labels, so the left-aligned FlowLayout places
            // it to the right of the file name.
            add(it)
        }
        
        if (isReadOnly) {
            // Read-only mode has no toggleButton, so this caption is the only thing added there.
            add(createCurrentFileLabel())
        }
    }
    
    /**
     * Override tooltip to indicate this is the current file context.
     */
    private fun setupTooltip() {
        toolTipText = "<html>Current File Context<br>${virtualFile.path}</html>"
    }

    /**
     * Creates a label with "current" suffix for the current file component in read-only mode.
     */
    private fun createCurrentFileLabel(): JLabel {
        return JLabel("current file").apply {
            font = font.deriveFont(font.size2D * 0.85f) // 15% smaller text
            foreground = Style.Colors.SECONDARY_TEXT // Dimmed color
            border = BorderFactory.createEmptyBorder(0, 2, 0, 2) // Minimal padding
        }
    }
    
    /**
     * Creates the OnOff toggle switch with custom colors for the current file visibility control.
     */
    private fun createToggleButton(): OnOffButton {
        // Apply custom colors for better IDE integration (only once)
        applyOnOffButtonColorsOnce()
        
        // Create OnOffButton with modern styling
        return OnOffButton().apply {
            // Focus management 
            isFocusable = false 
            
            // OnOffButton uses isSelected
            isSelected = !isHidden
            // The listener drives the state flip. updateToggleButton then sets isSelected from
            // isHidden, so the switch always ends up matching the flag whatever its own click
            // handling did.
            addActionListener {
                toggleVisibility()
            }
            
            // Size settings for OnOffButton
            preferredSize = Dimension(50, 23)
            // Preferred, minimum and maximum are all 50 by 23, which keeps the switch that size
            // however the layout stretches or squeezes it.
            minimumSize = Dimension(50, 23)
            maximumSize = Dimension(50, 23)
            border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            margin = Insets(0, 0, 0, 0)
                
            // Enhanced visual appearance
            font = font.deriveFont(10f)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
    }
    
    /**
     * Toggles the visibility state of the current file in the context.
     */
    private fun toggleVisibility() {
        // The flag must flip first, because both updates below read the new value.
        isHidden = !isHidden
        updateToggleButton()
        updateFileNameLabelAppearance()
        repaint()
    }
    
    /**
     * Updates the OnOffButton state based on current visibility.
     */
    private fun updateToggleButton() {
        toggleButton?.apply {
            // OnOffButton uses isSelected property; colors are applied globally via UIManager
            isSelected = !isHidden
        }
    }
    
    /**
     * Updates the file name label appearance based on visibility state.
     * When shown: primary text color, when hidden: toggle-off text color.
     */
    private fun updateFileNameLabelAppearance() {
        // Starting from the initial state, one click sets isHidden to true and the name takes the
        // toggle-off colour; a second click restores the primary colour. Every toggle overwrites
        // whatever colour the base class gave the label.
        fileNameLabel.foreground = if (!isHidden) {
            Style.Colors.PRIMARY_TEXT
        } else {
            Style.Colors.CURRENT_FILE_TOGGLE_OFF_TEXT
        }
    }
    
    // Only delegates, so the base class's rounded background is what gets drawn.
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
    }
    
    companion object {
        /**
         * Volatile, so a write made on one thread is seen by later checks on another. The flag is
         * shared by every instance of the class.
         */
        @Volatile
        private var onOffColorsApplied = false
        
        /**
         * Applies custom OnOffButton colors to UIManager once.
         * Should be called only once per application lifecycle to avoid conflicts between multiple instances.
         */
        private fun applyOnOffButtonColorsOnce() {
            // Later instances skip the writes, because UIManager defaults are application-wide and
            // already hold these colours.
            if (onOffColorsApplied) return
            
            // Apply custom colors for better IDE integration
            UIManager.put("ToggleButton.onBackground", Style.Colors.CURRENT_FILE_TOGGLE_ON_BACKGROUND)
            UIManager.put("ToggleButton.onForeground", Style.Colors.CURRENT_FILE_TOGGLE_ON_FOREGROUND)
            UIManager.put("ToggleButton.offBackground", Style.Colors.CURRENT_FILE_TOGGLE_OFF_BACKGROUND)
            UIManager.put("ToggleButton.offForeground", Style.Colors.CURRENT_FILE_TOGGLE_OFF_FOREGROUND)
            UIManager.put("ToggleButton.buttonColor", Style.Colors.CURRENT_FILE_TOGGLE_BUTTON_COLOR)
            UIManager.put("ToggleButton.borderColor", Style.Colors.CURRENT_FILE_TOGGLE_BORDER_COLOR)
            
            // Set only after all six keys are written, so a check that sees true finds every
            // colour already in place.
            onOffColorsApplied = true
        }
    }
}
