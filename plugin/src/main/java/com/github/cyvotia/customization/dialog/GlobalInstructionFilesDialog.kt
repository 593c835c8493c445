/*
 * Shows the files in the Copilot config directory whose names end in the chosen type's suffix, and
 * lets the user create, open or delete them. The constructor builds the panel through init() and
 * then calls loadFiles, which reads the directory into the table model. loadFiles runs again after
 * each create or delete, so the table follows what is on disk. Toolbar actions take the selected
 * row's path from the model and pass it to openFile or deleteFile. The open and create paths close
 * the dialog and open the file in the given project, or in the first open project when none was
 * given.
 */
package com.github.cyvotia.customization.dialog

import com.github.cyvotia.util.copilotConfigPath
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.EditableModel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.Action
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import kotlin.io.path.name
import kotlin.io.path.writeText

/**
 * Dialog listing the global custom files of the given type from the Copilot config directory
 */
class GlobalInstructionFilesDialog(
    private val project: Project?,
    private val fileType: CustomFileType = CustomFileType.INSTRUCTION
) : DialogWrapper(project) {

    /**
     * Holds the listed paths; the table reads its rows from this model, and the toolbar actions
     * look up the selected path here.
     */
    private val tableModel = CustomFilesTableModel()
    private val table: JBTable = JBTable(tableModel)

    init {
        title = "Global ${fileType.dialogTitle}"
        setSize(700, 500)
        // DialogWrapper.init() calls createCenterPanel, so the table is set up before loadFiles
        // fills its model.
        init()
        loadFiles()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())
        panel.preferredSize = Dimension(700, 500)

        // Empty top panel used as spacing above the table
        val topPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.empty(0, 0, 10, 0)
        }
        panel.add(topPanel, BorderLayout.NORTH)

        // Table setup
        setupTable()
        val tablePanel = createTableWithToolbar()
        panel.add(tablePanel, BorderLayout.CENTER)

        return panel
    }

    private fun setupTable() {
        table.setShowGrid(false)
        table.rowHeight = 25
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION

        // Column renderer
        val leftRenderer = DefaultTableCellRenderer()
        leftRenderer.horizontalAlignment = SwingConstants.LEFT
        // Index 0 is the only column, since the model reports a column count of 1.
        table.columnModel.getColumn(0).cellRenderer = leftRenderer

        // Header renderer
        val headerRenderer = DefaultTableCellRenderer()
        headerRenderer.horizontalAlignment = SwingConstants.LEFT
        table.tableHeader.defaultRenderer = headerRenderer
    }

    private fun createTableWithToolbar(): JComponent {
        // The custom add, edit and remove actions work on files on disk rather than on the model's
        // addRow and removeRow. The updaters enable edit and remove only while a row is selected.
        val decorator = ToolbarDecorator.createDecorator(table)
            .setAddAction { createNewInstructionFile() }
            .setEditAction {
                val selectedRow = table.selectedRow
                // selectedRow is -1 when no row is selected, so an action with no selection does
                // nothing.
                if (selectedRow >= 0) {
                    val filePath = tableModel.getFileAt(selectedRow)
                    openFile(filePath)
                }
            }
            .setRemoveAction {
                val selectedRow = table.selectedRow
                if (selectedRow >= 0) {
                    val filePath = tableModel.getFileAt(selectedRow)
                    deleteFile(filePath)
                }
            }
            .setEditActionUpdater { table.selectedRow >= 0 }
            .setRemoveActionUpdater { table.selectedRow >= 0 }
            .disableUpDownActions()

        return decorator.createPanel()
    }

    private fun loadFiles() {
        val customFilePath = copilotConfigPath

        val files = mutableListOf<Path>()
        // A missing config directory gives an empty table without an error.
        if (Files.exists(customFilePath)) {
            try {
                // use closes the directory stream. Files.list returns only direct children, and
                // the suffix test is case-sensitive.
                Files.list(customFilePath).use { stream ->
                    files.addAll(
                        stream.filter { path ->
                            path.name.endsWith(fileType.fileSuffix)
                        }.toList()
                    )
                }
            } catch (e: Exception) {
                // A listing failure leaves the table empty
            }
        }

        // setFiles fires a data-change event, so the table repaints with the new list.
        tableModel.setFiles(files)
    }

    private fun createNewInstructionFile() {
        // With no project given and none open, the method returns before asking for a name.
        val activeProject = project ?: ProjectManager.getInstance().openProjects.firstOrNull() ?: return

        val fileName = Messages.showInputDialog(
            contentPanel,
            "Enter ${fileType.name.lowercase()} file name:",
            fileType.inputDialogTitle,
            Messages.getQuestionIcon(),
            "",
            null
        )

        // The input dialog returns null on cancel, and blank input is treated the same way.
        if (fileName.isNullOrBlank()) return

        // Sanitize filename and ensure correct extension
        val sanitizedFileName = sanitizeFileName(fileName)
        // The user's input is sanitized first and the type's suffix is appended after, so the
        // suffix never passes through the sanitizer.
        val customFilePath = copilotConfigPath

        // Create the full path
        val fileToCreate = customFilePath.resolve(sanitizedFileName + fileType.fileSuffix)

        // An existing file is never overwritten; the user gets a warning instead.
        if (!Files.exists(fileToCreate)) {
            try {
                // Create the config directory if it doesn't exist
                if (!Files.exists(customFilePath)) {
                    Files.createDirectories(customFilePath)
                }

                // Create the file with default content
                fileToCreate.writeText(fileType.defaultContent)

                // Refresh and open the file
                loadFiles()
                // The refresh makes the virtual file system see the file just written. If the
                // lookup still returns null, the dialog stays open with the reloaded list.
                val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(fileToCreate)
                if (virtualFile != null) {
                    // The dialog closes before the editor opens the new file.
                    close(OK_EXIT_CODE)
                    FileEditorManager.getInstance(activeProject).openFile(virtualFile, true)
                }
            } catch (e: Exception) {
                Messages.showErrorDialog(contentPanel, "Failed to create file: ${e.message}", "Create Error")
            }
        } else {
            Messages.showWarningDialog(contentPanel, "File '${sanitizedFileName}${fileType.fileSuffix}' already exists.", "File Exists")
        }
    }

    /**
     * For example, "my notes/v2" becomes "my_notes_v2": the space and the slash each become an
     * underscore.
     */
    private fun sanitizeFileName(fileName: String): String {
        // Replace any characters that are not alphanumeric, dash, underscore, or dot with an underscore
        return fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    }

    private fun openFile(filePath: Path) {
        val activeProject = project ?: ProjectManager.getInstance().openProjects.firstOrNull() ?: return
        
        // The dialog closes even if the file then cannot be found, in which case nothing opens.
        close(OK_EXIT_CODE)
        
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(filePath) ?: return
        FileEditorManager.getInstance(activeProject).openFile(virtualFile, true)
    }
    
    private fun deleteFile(filePath: Path) {
        val confirmResult = Messages.showYesNoDialog(
            contentPanel,
            "Are you sure you want to delete '${filePath.name}'?",
            "Confirm Delete",
            Messages.getQuestionIcon()
        )
        
        // Only an explicit Yes deletes the file; No or closing the prompt keeps it.
        if (confirmResult == Messages.YES) {
            try {
                Files.delete(filePath)
                // The list is rebuilt from disk rather than by removing the row from the model.
                loadFiles() // Refresh the list
            } catch (e: Exception) {
                Messages.showErrorDialog(contentPanel, "Failed to delete file: ${e.message}", "Delete Error")
            }
        }
    }

    override fun createActions(): Array<Action> {
        // The dialog has a single button. okAction resolves to the getOKAction override below.
        return arrayOf(okAction)
    }

    override fun getOKAction(): Action {
        // A new action labelled Close is returned on each call; it closes with the OK code.
        return object : DialogWrapperAction("Close") {
            override fun doAction(e: java.awt.event.ActionEvent) {
                close(OK_EXIT_CODE)
            }
        }
    }

    // Custom table model for file list
    private class CustomFilesTableModel : AbstractTableModel(), EditableModel {
        /**
         * Rows keep the order the directory listing returned; they are not sorted.
         */
        private val files = mutableListOf<Path>()
        private val columnNames = arrayOf("File Name")

        fun setFiles(newFiles: List<Path>) {
            files.clear()
            files.addAll(newFiles)
            fireTableDataChanged()
        }

        /**
         * Callers check that the row is non-negative first; an index outside the list throws.
         */
        fun getFileAt(row: Int): Path = files[row]

        override fun getRowCount(): Int = files.size
        override fun getColumnCount(): Int = 1
        override fun getColumnName(column: Int): String = columnNames[column]

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            return if (columnIndex == 0) {
                // Only the file name is shown, not the full path.
                files[rowIndex].name
            } else {
                ""
            }
        }

        /**
         * Cells are read-only; names change only through create and delete.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

        override fun addRow() {
            // This will be handled by the dialog's custom create action
        }

        /**
         * Indexes outside the list are ignored. The dialog's own remove action goes through
         * deleteFile instead of this method.
         */
        override fun removeRow(index: Int) {
            if (index >= 0 && index < files.size) {
                files.removeAt(index)
                fireTableRowsDeleted(index, index)
            }
        }

        override fun exchangeRows(oldIndex: Int, newIndex: Int) {
            // Not needed for file list
        }

        /**
         * Reordering is refused, matching the up and down actions being disabled in the toolbar.
         */
        override fun canExchangeRows(oldIndex: Int, newIndex: Int): Boolean = false
    }
}
