/*
 * A modal dialog for one CustomFileType that edits the list of directory paths stored in the
 * workspace settings for that type. It also lists every regular file under those directories whose
 * name ends with the type's suffix. Selecting a row in the left locations table narrows the right
 * files table to that one directory, and clearing the selection shows files from all saved
 * locations. Each add, edit or remove of a location saves the whole list back to
 * CopilotWorkspaceSettings, notifies the language server and rebuilds the file list. Opening a
 * file, or creating one that the virtual file system can find, closes the dialog and opens it in
 * the editor.
 */
package com.github.cyvotia.customization.dialog

import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.CopilotWorkspaceSettings
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.EditableModel
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.nio.file.Files
import java.nio.file.Path

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

import kotlin.io.path.name
import kotlin.io.path.writeText

/**
 * Dialog for configuring instruction file locations and viewing custom instruction files.
 * Shows the custom locations table on the left and the files table on the right, each with a toolbar decorator.
 */
class WorkspaceInstructionFilesDialog(
    private val project: Project,
    private val fileType: CustomFileType
) : DialogWrapper(project) {
    /**
     * The left table's model holds its own copy of the location strings, so it only reaches
     * settings through saveLocations.
     */
    private val locationsTableModel = LocationsTableModel()
    private val locationsTable = JBTable(locationsTableModel)
    /**
     * Holds absolute paths; the table shows them relative to workspaceRoot.
     */
    private val filesTableModel = FilesTableModel()
    private val filesTable = JBTable(filesTableModel)
    /**
     * Construction throws IllegalStateException when the project has no base path. Every location
     * string is resolved against this root, and an absolute location string resolves to itself.
     */
    private val workspaceRoot: Path = Path.of(project.basePath ?: throw IllegalStateException("Project base path is null"))


    /**
     * DialogWrapper.init() calls createCenterPanel, so both tables exist before they are filled.
     * The selection listener is registered last, so the first fill goes through loadLocations and
     * loadAllFiles directly rather than through a selection event.
     */
    init {
        title = "Workspace ${fileType.dialogTitle}"
        // Set fixed initial size
        setSize(800, 600)
        init()
        loadLocations()
        loadAllFiles()
        setupSelectionListener()
    }

    /**
     * Builds a 50 px header row of two labels above a row of two tables. Both rows use the same
     * split: the left column is 350 px wide (WEST), and the right column takes the remaining width
     * (CENTER).
     */
    override fun createCenterPanel(): JComponent {
        val mainPanel = JPanel(BorderLayout())
        mainPanel.preferredSize = Dimension(800, 600)

        // Create combined header panel with labels
        val labelsPanel = JPanel(BorderLayout()).apply {
            // Height is pinned at 50 px by the preferred, minimum and maximum sizes, while the
            // width may grow.
            preferredSize = Dimension(800, 50)
            minimumSize = Dimension(800, 50)
            maximumSize = Dimension(Integer.MAX_VALUE, 50)
        }

        // Location column header
        val locationsLabelContainer = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(0, 0, 0, 5) // Right padding to match table split
            preferredSize = Dimension(350, 50)
        }

        // An HTML label renders as two lines: a title, then a smaller grey hint beneath it.
        val locationsLabel = JLabel("<html>Custom Locations<br><span style='font-size:90%;color:gray;'>Relative paths are resolved from the root folder(s) of your workspace.</span></html>").apply {
            verticalAlignment = SwingConstants.TOP
        }
        locationsLabelContainer.add(locationsLabel, BorderLayout.CENTER)

        // Files column header
        val filesLabelContainer = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(0, 5, 0, 0) // Left padding to match table split
        }

        // Turns the enum constant name into a title, for example INSTRUCTION becomes
        // "Instruction".
        val capitalizedName = fileType.name.lowercase().replaceFirstChar { it.uppercase() }
        val filesLabel = JLabel("<html>$capitalizedName Files</html>").apply {
            verticalAlignment = SwingConstants.TOP
        }
        filesLabelContainer.add(filesLabel, BorderLayout.CENTER)

        labelsPanel.add(locationsLabelContainer, BorderLayout.WEST)
        labelsPanel.add(filesLabelContainer, BorderLayout.CENTER)

        // Create tables panel with two columns
        val tablesPanel = JPanel(BorderLayout())

        // Left panel - Custom locations table
        val locationsPanel = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(0, 0, 0, 5) // Right padding
            preferredSize = Dimension(350, 550)
        }

        // The renderers and selection mode are set on the table before the decorator wraps it in a
        // panel with toolbar buttons.
        setupLocationsTable()
        val locationsTablePanel = createLocationsTableWithToolbar()
        locationsPanel.add(locationsTablePanel, BorderLayout.CENTER)

        // Right panel - Files table
        val filesPanel = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(0, 5, 0, 0) // Left padding
        }

        setupFilesTable()
        val filesTablePanel = createFilesTableWithToolbar()
        filesPanel.add(filesTablePanel, BorderLayout.CENTER)

        tablesPanel.add(locationsPanel, BorderLayout.WEST)
        tablesPanel.add(filesPanel, BorderLayout.CENTER)

        mainPanel.add(labelsPanel, BorderLayout.NORTH)
        mainPanel.add(tablesPanel, BorderLayout.CENTER)

        return mainPanel
    }

    /**
     * Single selection means selectedRow names exactly the one location that the edit, remove and
     * new-file actions work on.
     */
    private fun setupLocationsTable() {
        locationsTable.apply {
            showGrid = false
            rowHeight = 25
            selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        }

        // Set column alignments
        val leftRenderer = DefaultTableCellRenderer().apply {
            horizontalAlignment = SwingConstants.LEFT
        }
        // Column 0 is the only column, since getColumnCount returns 1.
        locationsTable.columnModel.getColumn(0).cellRenderer = leftRenderer

        // Set header renderer to align left
        val headerRenderer = DefaultTableCellRenderer().apply {
            horizontalAlignment = SwingConstants.LEFT
        }
        // Replaces the header's default renderer so that header text is left-aligned like the
        // cells.
        locationsTable.tableHeader.defaultRenderer = headerRenderer
    }

    /**
     * Applies the same look and single selection to the files table as setupLocationsTable does to
     * the locations table.
     */
    private fun setupFilesTable() {
        filesTable.apply {
            showGrid = false
            rowHeight = 25
            selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        }

        // Set column alignments
        val leftRenderer = DefaultTableCellRenderer().apply {
            horizontalAlignment = SwingConstants.LEFT
        }
        filesTable.columnModel.getColumn(0).cellRenderer = leftRenderer

        // Set header renderer to align left
        val headerRenderer = DefaultTableCellRenderer().apply {
            horizontalAlignment = SwingConstants.LEFT
        }
        filesTable.tableHeader.defaultRenderer = headerRenderer
    }

    /**
     * Events flagged valueIsAdjusting are skipped, so the disk is scanned once per settled
     * selection change, not for each intermediate event.
     */
    private fun setupSelectionListener() {
        locationsTable.selectionModel.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                val selectedRow = locationsTable.selectedRow
                if (selectedRow >= 0) {
                    // The location is read from the table model rather than from settings; the two
                    // match after every saveLocations call.
                    val location = locationsTableModel.getLocationAt(selectedRow)
                    loadFilesForLocation(location)
                } else {
                    loadAllFiles()
                }
            }
        }
    }

    /**
     * Edit and remove are enabled only while a row is selected, and their handlers check
     * selectedRow again. Up/down buttons are disabled, since the models refuse row exchange.
     */
    private fun createLocationsTableWithToolbar(): JComponent {
        return ToolbarDecorator.createDecorator(locationsTable)
            .setAddAction { addLocation() }
            .setEditAction {
                val selectedRow = locationsTable.selectedRow
                if (selectedRow >= 0) {
                    editLocation(selectedRow)
                }
            }
            .setRemoveAction {
                val selectedRow = locationsTable.selectedRow
                if (selectedRow >= 0) {
                    removeLocation(selectedRow)
                }
            }
            .setEditActionUpdater {
                locationsTable.selectedRow >= 0
            }
            .setRemoveActionUpdater {
                locationsTable.selectedRow >= 0
            }
            .disableUpDownActions()
            .createPanel()
    }

    /**
     * On this toolbar, add creates a new file, edit opens the selected file in the editor and
     * remove deletes it from disk.
     */
    private fun createFilesTableWithToolbar(): JComponent {
        return ToolbarDecorator.createDecorator(filesTable)
            .setAddAction { createNewFile() }
            .setEditAction {
                val selectedRow = filesTable.selectedRow
                if (selectedRow >= 0) {
                    openFile(filesTableModel.getFileAt(selectedRow))
                }
            }
            .setRemoveAction {
                val selectedRow = filesTable.selectedRow
                if (selectedRow >= 0) {
                    deleteFile(filesTableModel.getFileAt(selectedRow))
                }
            }
            .setAddActionUpdater {
                // Add is enabled only while a location is selected, even though createNewFile also
                // has a fallback for when nothing is selected.
                locationsTable.selectedRow >= 0
            }
            .setEditActionUpdater {
                filesTable.selectedRow >= 0
            }
            .setRemoveActionUpdater {
                filesTable.selectedRow >= 0
            }
            .disableUpDownActions()
            .createPanel()
    }

    /**
     * Copies the stored list for this file type into the left table; setLocations clears the old
     * rows first.
     */
    private fun loadLocations() {
        val state = CopilotWorkspaceSettings.settings(project)
        val locations = when (fileType) {
            CustomFileType.INSTRUCTION -> state.instructionFileLocations
            CustomFileType.PROMPT -> state.promptFileLocations
        }

        locationsTableModel.setLocations(locations)
    }

    /**
     * getLocations returns a fresh list, so the settings object and the table model never share
     * one mutable list.
     */
    private fun saveLocations() {
        val state = CopilotWorkspaceSettings.settings(project)
        val locations = locationsTableModel.getLocations()
        when (fileType) {
            CustomFileType.INSTRUCTION -> state.instructionFileLocations = locations
            CustomFileType.PROMPT -> state.promptFileLocations = locations
        }
        notifyAgentAboutWorkspaceSettingsChange()
    }    private fun notifyAgentAboutWorkspaceSettingsChange() {
        // Rebuilds the full editor settings from the application settings and this project, then
        // pushes them to the language server so it sees the new locations.
        val settings: CopilotApplicationState = CopilotApplicationSettings.settings()
        val agentSettings = EditorSettings.basedOn(settings, project)
        LSPManager.getInstance().notifyConfigurationChanged(agentSettings)
    }    private fun addLocation() {
        // Pre-fills the input box with a conventional directory, such as ".github/instructions"
        // for instruction files.
        val defaultLocation = when (fileType) {
            CustomFileType.INSTRUCTION -> ".github/instructions"
            CustomFileType.PROMPT -> ".github/prompts"
        }

        val location = Messages.showInputDialog(
            contentPanel,
            "Enter location path (relative to workspace root):",
            "Add Location",
            Messages.getQuestionIcon(),
            defaultLocation,
            null
        )

        // showInputDialog returns null on cancel, so a cancelled or blank entry leaves the model
        // and settings unchanged.
        if (!location.isNullOrBlank()) {
            locationsTableModel.addLocation(location)
            saveLocations()
            // The file list is rebuilt for all locations here, whatever row is selected at the
            // time.
            loadAllFiles()
        }
    }

    /**
     * The model and settings change only when the new text is non-blank and differs from the
     * current value.
     */
    private fun editLocation(row: Int) {
        val currentLocation = locationsTableModel.getLocationAt(row)
        val newLocation = Messages.showInputDialog(
            contentPanel,
            "Edit location path (relative to workspace root):",
            "Edit Location",
            Messages.getQuestionIcon(),
            currentLocation,
            null
        )

        if (!newLocation.isNullOrBlank() && newLocation != currentLocation) {
            locationsTableModel.updateLocation(row, newLocation)
            saveLocations()
            loadAllFiles()
        }
    }

    private fun removeLocation(row: Int) {
        val location = locationsTableModel.getLocationAt(row)
        val result = Messages.showYesNoDialog(
            contentPanel,
            "Are you sure you want to remove location '$location'?",
            "Confirm Remove",
            Messages.getQuestionIcon()
        )

        // Any answer other than YES, including closing the prompt, keeps the location.
        if (result == Messages.YES) {
            locationsTableModel.removeLocation(row)
            saveLocations()
            loadAllFiles()
        }
    }

    /**
     * Reads locations from settings, not from the table model. Paths that do not exist or are not
     * directories are skipped silently. When one location lies inside another, files in the inner
     * one are listed twice.
     */
    private fun loadAllFiles() {
        val state = CopilotWorkspaceSettings.settings(project)
        val locations = when (fileType) {
            CustomFileType.INSTRUCTION -> state.instructionFileLocations
            CustomFileType.PROMPT -> state.promptFileLocations
        }

        val allFiles = mutableListOf<Path>()
        for (location in locations) {
            val locationPath = workspaceRoot.resolve(location)
            if (Files.exists(locationPath) && Files.isDirectory(locationPath)) {
                allFiles.addAll(scanFilesRecursively(locationPath))
            }
        }

        filesTableModel.setFiles(allFiles)
    }private fun loadFilesForLocation(location: String) {
        // A missing or non-directory location gives an empty table instead of an error.
        val locationPath = workspaceRoot.resolve(location)
        val files = if (Files.exists(locationPath) && Files.isDirectory(locationPath)) {
            scanFilesRecursively(locationPath)
        } else {
            emptyList()
        }

        filesTableModel.setFiles(files)
    }

    /**
     * Files.walk descends into every subdirectory, and use closes the stream. If the walk fails, a
     * warning is shown and an empty list is returned, because addAll runs only after toList
     * succeeds.
     */
    private fun scanFilesRecursively(directory: Path): List<Path> {
        val files = mutableListOf<Path>()

        try {
            Files.walk(directory).use { stream ->
                files.addAll(stream
                    .filter { Files.isRegularFile(it) && it.name.endsWith(fileType.fileSuffix) }
                    .toList())
            }
        } catch (e: Exception) {
            Messages.showWarningDialog(
                contentPanel,
                "Failed to read files under '$directory': ${e.message}",
                "Read Error"
            )
        }

        return files
    }

    /**
     * The target directory is the selected location, else the first saved location, else the
     * type's conventional default directory.
     */
    private fun createNewFile() {
        // Get the currently selected location, or default to the first custom location
        val selectedRow = locationsTable.selectedRow
        val targetLocation = if (selectedRow >= 0) {
            locationsTableModel.getLocationAt(selectedRow)
        } else {
            val state = CopilotWorkspaceSettings.settings(project)
            val locations = when (fileType) {
                CustomFileType.INSTRUCTION -> state.instructionFileLocations
                CustomFileType.PROMPT -> state.promptFileLocations
            }
            locations.firstOrNull() ?: when (fileType) {
                CustomFileType.INSTRUCTION -> ".github/instructions"
                CustomFileType.PROMPT -> ".github/prompts"
            }
        }

        // Ask user for file name
        val fileName = Messages.showInputDialog(
            contentPanel,
            "Enter ${fileType.name.lowercase()} file name:",
            fileType.inputDialogTitle,
            Messages.getQuestionIcon(),
            "",
            null
        )

        // A cancelled or blank name aborts before anything touches the disk.
        if (fileName.isNullOrBlank()) {
            return
        }

        // Ensure the filename has the proper suffix
        val sanitizedFileName = sanitizeFileName(fileName)
        val targetDir = workspaceRoot.resolve(targetLocation)
        // The suffix is always appended, so a name typed with the suffix already ends up with it
        // twice.
        val newFile = targetDir.resolve("$sanitizedFileName${fileType.fileSuffix}")

        // Check if file already exists
        if (Files.exists(newFile)) {
            Messages.showWarningDialog(
                contentPanel,
                "File '$sanitizedFileName${fileType.fileSuffix}' already exists.",
                "File Exists"
            )
            return
        }

        try {
            // Create directory if it doesn't exist
            if (!Files.exists(targetDir)) {
                // Missing parent directories are created, so the default location works even
                // before it exists on disk.
                Files.createDirectories(targetDir)
            }

            // Create the file with default content
            newFile.writeText(fileType.defaultContent)

            // Refresh current view
            if (selectedRow >= 0) {
                loadFilesForLocation(targetLocation)
            } else {
                loadAllFiles()
            }

            // Open the file in editor
            val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(newFile)
            if (virtualFile != null) {
                close(OK_EXIT_CODE)
                FileEditorManager.getInstance(project).openFile(virtualFile, true)
            }

        } catch (e: Exception) {
            Messages.showErrorDialog(
                contentPanel,
                "Failed to create file: ${e.message}",
                "Create Error"
            )
        }
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes "_". For
     * example, "my notes/a" becomes "my_notes_a", so the name cannot contain a path separator.
     */
    private fun sanitizeFileName(fileName: String): String {
        // Replace path separators and other dangerous characters
        return fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    }

    /**
     * The dialog closes before the lookup. If the VFS cannot find the file, the dialog stays
     * closed and nothing is opened.
     */
    private fun openFile(filePath: Path) {
        // Close the dialog first
        close(OK_EXIT_CODE)

        val virtualFile = com.intellij.openapi.vfs.LocalFileSystem.getInstance()
            .refreshAndFindFileByNioFile(filePath) ?: return
        FileEditorManager.getInstance(project).openFile(virtualFile, true)
    }

    /**
     * The confirmation shows the path relative to the workspace root, as the table does.
     */
    private fun deleteFile(filePath: Path) {
        val relativePath = workspaceRoot.relativize(filePath).toString()
        val result = Messages.showYesNoDialog(
            contentPanel,
            "Are you sure you want to delete '$relativePath'?",
            "Confirm Delete",
            Messages.getQuestionIcon()
        )

        if (result == Messages.YES) {
            try {
                // Files.delete throws if the file is already gone; that error is caught below and
                // shown to the user.
                Files.delete(filePath)
                // Refresh current view
                val selectedRow = locationsTable.selectedRow
                if (selectedRow >= 0) {
                    val location = locationsTableModel.getLocationAt(selectedRow)
                    loadFilesForLocation(location)
                } else {
                    loadAllFiles()
                }
            } catch (e: Exception) {
                Messages.showErrorDialog(
                    contentPanel,
                    "Failed to delete file: ${e.message}",
                    "Delete Error"
                )
            }
        }
    }

    /**
     * The dialog has a single button. Every change is saved as it is made, so there is nothing
     * left to apply on close.
     */
    override fun createActions(): Array<Action> {
        return arrayOf(okAction)
    }

    /**
     * The OK action is replaced by one labelled "Close" that only closes the dialog with
     * OK_EXIT_CODE.
     */
    override fun getOKAction(): Action {
        return object : DialogWrapperAction("Close") {
            override fun doAction(e: ActionEvent) {
                close(OK_EXIT_CODE)
            }
        }
    }

    /**
     * Keeps location strings in list order and fires per-row events for single changes, so the
     * table does not redraw in full each time.
     */
    private class LocationsTableModel : AbstractTableModel(), EditableModel {
        private val locations = mutableListOf<String>()
        private val columnNames = arrayOf("Location")

        fun setLocations(newLocations: List<String>) {
            locations.clear()
            locations.addAll(newLocations)
            fireTableDataChanged()
        }

        /**
         * Returns a copy, so callers cannot change the model's list without the table being told.
         */
        fun getLocations(): List<String> = locations.toMutableList()

        fun getLocationAt(row: Int): String = locations[row]

        fun addLocation(location: String) {
            locations.add(location)
            // After the append the new row is the last one, at index size - 1.
            fireTableRowsInserted(locations.size - 1, locations.size - 1)
        }

        fun updateLocation(row: Int, location: String) {
            locations[row] = location
            fireTableRowsUpdated(row, row)
        }

        fun removeLocation(row: Int) {
            locations.removeAt(row)
            fireTableRowsDeleted(row, row)
        }

        override fun getRowCount(): Int = locations.size
        override fun getColumnCount(): Int = 1
        override fun getColumnName(column: Int): String = columnNames[column]

        /**
         * Both models have a single column, so columnIndex is ignored in getValueAt.
         */
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = locations[rowIndex]

        /**
         * Cells are read-only; changes go through the input dialogs, which also save to settings.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

        override fun addRow() { /* Handled by toolbar */ }
        override fun removeRow(index: Int) {
            // Out-of-range indexes are ignored. This path changes only the model, not settings;
            // the toolbar's remove action goes through removeLocation.
            if (index >= 0 && index < locations.size) {
                locations.removeAt(index)
                fireTableRowsDeleted(index, index)
            }
        }
        override fun exchangeRows(oldIndex: Int, newIndex: Int) { /* No reordering */ }
        /**
         * Refusing every exchange matches the disabled up/down buttons.
         */
        override fun canExchangeRows(oldIndex: Int, newIndex: Int): Boolean = false
    }

    /**
     * This is an inner class because getValueAt needs the dialog's workspaceRoot.
     */
    private inner class FilesTableModel : AbstractTableModel(), EditableModel {
        private val files = mutableListOf<Path>()
        private val columnNames = arrayOf("File Path")

        fun setFiles(newFiles: List<Path>) {
            files.clear()
            files.addAll(newFiles)
            fireTableDataChanged()
        }

        fun getFileAt(row: Int): Path = files[row]

        override fun getRowCount(): Int = files.size
        override fun getColumnCount(): Int = 1
        override fun getColumnName(column: Int): String = columnNames[column]

        /**
         * Shows the path relative to the root: root /w and file /w/.github/prompts/sub/a appear as
         * ".github/prompts/sub/a". A location outside the root yields a path starting with "..".
         */
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any = workspaceRoot.relativize(files[rowIndex]).toString()

        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

        override fun addRow() { /* Handled by toolbar */ }
        /**
         * Out-of-range indexes are ignored, and only the in-memory list changes; files on disk are
         * removed through deleteFile.
         */
        override fun removeRow(index: Int) {
            if (index >= 0 && index < files.size) {
                files.removeAt(index)
                fireTableRowsDeleted(index, index)
            }
        }
        override fun exchangeRows(oldIndex: Int, newIndex: Int) { /* No reordering */ }
        override fun canExchangeRows(oldIndex: Int, newIndex: Int): Boolean = false
    }
}
