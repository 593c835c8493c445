/*
 * Shows a modal dialog for choosing which bring-your-own-key models are registered for each
 * provider. Selecting a row in the left provider table sets currentProvider and calls
 * refreshModelsForProvider. That method checks for an API key, then either replays the byokModels
 * cache or fetches from BYOKModelService, and switches the right panel between loading, error,
 * table and empty cards on the EDT. Saves are queued in pendingCommands, keyed by provider and
 * model id, and run only when OK is pressed, under a background progress. Deletions and API key
 * changes go straight to the service, and updates to the live unscoped-model flow re-run the
 * refresh for the current provider.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModel
import com.github.cyvotia.model.BYOKModelService
import com.github.cyvotia.agent.input.BottomPanelActionButtonLook
import com.github.cyvotia.ui.component.actionButtonWithText
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.ui.BooleanTableCellEditor
import com.intellij.ui.BooleanTableCellRenderer
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.table.JBTable
import com.intellij.util.application
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.util.concurrent.CancellationException
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.table.DefaultTableCellRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge

class BYOKManageModelsDialog(
    internal val project: Project,
    private val parentScope: CoroutineScope
) : DialogWrapper(project, true) {
    // The dialog owns its own background scope: dispose() cancels this scope during dialog teardown.
    private val uiScope = CoroutineScope(parentScope.coroutineContext + Dispatchers.Default + SupervisorJob(parentScope.coroutineContext[Job]))

    // Keep dialog UI updates on EDT while respecting the dialog's current modality.
    internal val uiContext by lazy { Dispatchers.EDT + ModalityState.stateForComponent(rootPane).asContextElement() }

    /**
     * Resolved from the application on every access rather than stored.
     */
    private val byokService: BYOKModelService
        get() = application.service()

    internal val providerTableModel = BYOKProviderTableModel()
    private val providerTable = JBTable(providerTableModel)

    /**
     * The table model receives this dialog instance.
     */
    internal val modelsTableModel = BYOKTableModel(this)
    private val modelsTable = JBTable(modelsTableModel)

    /**
     * Null until createModelsPanel runs; updateModelsDisplay returns early while it is null.
     */
    private var modelsPanel: JPanel? = null
    /**
     * These four lateinit panels are assigned only in createModelsPanel, which init() triggers
     * through createCenterPanel.
     */
    private lateinit var modelsScrollPane: JBScrollPane
    private lateinit var emptyStatePanel: JPanel
    private lateinit var errorStatePanel: JPanel
    private lateinit var loadingStatePanel: JPanel
    internal enum class ModelPanelState {
        LOADING,
        ERROR,
        TABLE,
        EMPTY,
    }

    /**
     * Selects which card updateModelsDisplay shows; callers assign it before calling that method.
     */
    internal var modelPanelState = ModelPanelState.EMPTY

    /**
     * Null until a provider row is selected; AddModelAction does nothing while it is null. The
     * selection listener compares against it so reselecting the same provider does not reload.
     */
    internal var currentProvider: String? = null

    // The key marks one provider/modelId draft so repeated edits overwrite the queued save instead of
    // writing the same model multiple times when the dialog commits.
    internal val pendingCommands = mutableMapOf<String, suspend () -> Unit>()

    private var onCloseCallback: (() -> Unit)? = null

    /**
     * Set to true only after an API key is added through Add Models; the next service fetch for
     * that provider consumes it and resets it to false.
     */
    private val autoRegisterModels = mutableMapOf<String, Boolean>()

    /**
     * Per-provider snapshot of model rows; once a provider has an entry, refreshModelsForProvider
     * replays it and no longer reads the service.
     */
    private val byokModels = mutableMapOf<String, List<BYOKModel>>()

    /**
     * Both tables are configured before init(), because init() calls createCenterPanel, which
     * wraps the tables in scroll panes.
     */
    init {
        title = "Manage Models"
        setupModelsTable()
        setupProviderTable()
        // Observe live unscoped-model and API-key updates for the dialog lifetime.
        init()
        // collectLatest cancels an unfinished block when a new value arrives; the block only
        // launches another coroutine through refreshModelsForProvider, so it returns quickly.
        uiScope.launch {
            merge(byokService.models.unscoped, byokService.apiKeys).collectLatest {
                currentProvider?.let { provider -> refreshModelsForProvider(provider) }
            }
        }

        // Deferred to a later EDT turn so construction finishes first; selecting row 0 fires the
        // selection listener, which loads that provider. With no providers the current EMPTY card
        // is shown instead.
        SwingUtilities.invokeLater {
            if (providerTableModel.rowCount > 0) {
                providerTable.setRowSelectionInterval(0, 0)
            } else {
                updateModelsDisplay()
            }
        }
    }

    companion object {
        /**
         * Unscaled pixel indents for the checkbox column; the first row is the Select All row.
         */
        private const val LEFT_PADDING_FIRST_ROW = 14
        private const val LEFT_PADDING_OTHER_ROWS = 40
    }

    override fun createCenterPanel(): JComponent {
        // The content pane border is suppressed below, so the splitter draws the boundaries itself.
        val rootPanel = OnePixelSplitter(false, 0.25f).apply {
            // Scaled so the initial size follows the IDE's UI scale.
            preferredSize = Dimension(JBUIScale.scale(800), JBUIScale.scale(490))
            // Top and bottom boundaries only, no side borders.
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(
                    1, 0, 1, 0,
                    JBUI.CurrentTheme.StatusBar.BORDER_COLOR
                ),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)
            )
            // Clamps the divider to 0.25–0.5 of the width: a drag to 0.1 snaps back to 0.25. The
            // reassignment fires this listener again with an in-range value, so it does not loop.
            addPropertyChangeListener("proportion") { evt ->
                val newProportion = evt.newValue as? Float
                if (newProportion != null) {
                    when {
                        newProportion < 0.25f -> proportion = 0.25f
                        newProportion > 0.5f -> proportion = 0.5f
                    }
                }
            }
        }

        val leftPanel = createProviderPanel()
        rootPanel.firstComponent = leftPanel

        val rightPanel = createModelsPanel()
        rootPanel.secondComponent = rightPanel

        return rootPanel
    }

    /**
     * Returning null removes DialogWrapper's default content border, leaving the splitter's matte
     * lines as the only edges.
     */
    override fun createContentPaneBorder(): javax.swing.border.Border? = null

    override fun createSouthPanel(): JComponent? {
        val southPanel = super.createSouthPanel()
        southPanel?.border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        return southPanel
    }

    /**
     * The callback runs before the dialog closes; queued pendingCommands are not executed on
     * cancel.
     */
    override fun doCancelAction() {
        onCloseCallback?.invoke()
        super.doCancelAction()
    }

    /**
     * The dialog closes only after every queued command succeeded; on failure it stays open with
     * the queue intact.
     */
    override fun doOKAction() {
        // Save on the parent operation scope and only surface UI feedback back on EDT.
        // Queued edits are cleared only after the save succeeded.
        val commands = pendingCommands.values.toList()
        parentScope.launch {
            // Commands run one after another in insertion order, since mutableMapOf keeps
            // insertion order. The first exception stops the rest, and the whole queue, including
            // commands that already ran, remains for the next OK.
            try {
                withBackgroundProgress(project, "Saving models") {
                    commands.forEach { command -> command() }
                }
            } catch (e: Exception) {
                withContext(uiContext) {
                    Messages.showErrorDialog(project, "Failed to save models: ${e.message}", "Save Models")
                }
                // The error dialog is still shown on cancellation, but the exception is rethrown
                // so coroutine cancellation propagates normally.
                if (e is CancellationException) {
                    throw e
                }
                return@launch
            }
            // Cleared only on the success path, and before super.doOKAction runs on the EDT.
            withContext(uiContext) { pendingCommands.clear() }
            onCloseCallback?.invoke()

            withContext(uiContext) {
                super.doOKAction()
            }
        }
    }

    override fun dispose() {
        // finally ensures DialogWrapper's disposal runs even if cancelling the scope throws.
        try {
            uiScope.cancel()
        } finally {
            super.dispose()
        }
    }

    /**
     * Asks for confirmation on the calling thread, then deletes on uiScope, off the EDT. Only
     * failures touch the UI directly; the table model is not changed here.
     */
    fun deleteModel(model: BYOKModel) {
        val result = Messages.showYesNoDialog(
            project,
            "Are you sure you want to delete the model '${model.modelId}'?",
            "Delete Model",
            Messages.getQuestionIcon()
        )

        if (result == Messages.YES) {
            uiScope.launch {
                try {
                    byokService.deleteModel(model.providerName, model.modelId)
                    withContext(uiContext) {
                        removePendingCommand(model.providerName, model.modelId)
                        // Keep the dialog's in-memory model snapshot aligned with the service mutation so
                        // later provider refreshes don't resurrect models that were already deleted.
                        byokModels[model.providerName]?.let { models ->
                            byokModels[model.providerName] = models.filter { it.modelId != model.modelId }
                        }
                    }
                } catch (e: Exception) {
                    withContext(uiContext) {
                        Messages.showErrorDialog(project, "Failed to delete model: ${e.message}", "Delete Model")
                    }
                }
            }
        }
    }

    /**
     * Removes the provider's API key through the service. It then drops every queued save whose
     * key starts with "<provider>_", clears the table if that provider is showing, and refreshes
     * its settings icon. The error dialog omits the exception message.
     */
    fun deleteProvider(providerName: String) {
        val result = Messages.showYesNoDialog(
            project,
            "Are you sure you want to delete the provider '$providerName'? This will remove the api key and all models for this provider.",
            "Delete Provider",
            Messages.getQuestionIcon()
        )

        if (result == Messages.YES) {
            uiScope.launch {
                try {
                    byokService.deleteApiKey(providerName)
                    withContext(uiContext) {
                        byokModels.remove(providerName)
                        // The keys are first copied into a filtered list, so removing entries does not
                        // modify the map while it is being iterated.
                        pendingCommands.keys.filter { key -> key.startsWith(providerKeyPrefix(providerName)) }.forEach { pendingCommands.remove(it) }
                        if (currentProvider == providerName) {
                            modelsTableModel.setModels(emptyList())
                            updateModelsDisplay()
                        }
                        providerTableModel.refreshSettingsIcon(providerName)
                    }
                } catch (e: Exception) {
                    withContext(uiContext) {
                        Messages.showErrorDialog(project, "Failed to delete provider", "Delete Provider")
                    }
                }
            }
        }
    }

    fun setOnCloseCallback(callback: () -> Unit) {
        onCloseCallback = callback
    }

    /**
     * Queues or drops the save for one model under the key "<provider>_<modelId>", replacing any
     * earlier entry for it.
     */
    fun addPendingCommand(providerName: String, model: BYOKModel) {
        val key = "${providerName}_${model.modelId}"

        // A model that is neither custom nor registered, and that the service's unscoped list does
        // not hold, has nothing to persist. For example, a built-in model switched back to
        // unregistered before it was ever saved loses its queued save instead of gaining one.
        if (!model.isCustomModel && !model.isRegistered && byokService.models.unscoped.value.none { it.providerName == providerName && it.modelId == model.modelId }) {
            pendingCommands.remove(key)
            return
        }

        // The stored lambda captures this model for the later dialog save.
        pendingCommands[key] = {
            byokService.saveModel(
                model.providerName,
                model.modelId,
                model.isRegistered,
                model.isCustomModel,
                model.deploymentUrl,
                null,
                model.modelCapabilities
            )
        }
    }

    /**
     * Uses the same key format as addPendingCommand, so it cancels exactly that model's queued
     * save.
     */
    fun removePendingCommand(providerName: String, modelId: String) {
        pendingCommands.remove("${providerName}_$modelId")
    }

    /**
     * Keeps the cached snapshot in step with a registration change so a later cache replay shows
     * it. It does nothing when the provider has no cache or the model id is absent.
     */
    fun updateBYOKModels(providerName: String, modelId: String, isRegistered: Boolean) {
        val models = byokModels[providerName] ?: return
        val model = models.find { it.modelId == modelId } ?: return
        val updatedModel = model.copy(isRegistered = isRegistered)
        // Replaces the list rather than mutating it, so the cache only ever holds new lists.
        byokModels[providerName] = models.map { if (it.modelId == modelId) updatedModel else it }
    }

    private fun setupProviderTable() {
        providerTable.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
        providerTable.tableHeader = null
        providerTable.showVerticalLines = false
        providerTable.showHorizontalLines = false
        providerTable.showGrid = false
        providerTable.isFocusable = false
        // Set the dynamic provider data before configure column renderers
        providerTableModel.setProviders(BYOKProvider.getSupportedProviders())


        // Adds four scaled pixels of row height.
        providerTable.rowHeight = providerTable.rowHeight + JBUIScale.scale(4)

        val nameColumn = providerTable.columnModel.getColumn(0)
        val settingsColumn = providerTable.columnModel.getColumn(1)

        settingsColumn.maxWidth = JBUIScale.scale(26)
        // super receives null so the cell shows no text; a value that is not an Icon leaves the
        // cell blank.
        settingsColumn.cellRenderer = object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable?,
                value: Any?,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): Component {
                super.getTableCellRendererComponent(table, null, isSelected, false, row, column)
                icon = value as? Icon
                horizontalAlignment = SwingConstants.CENTER
                return this
            }
        }

        val deleteColumn = providerTable.columnModel.getColumn(2)

        deleteColumn.maxWidth = JBUIScale.scale(26)
        deleteColumn.cellRenderer = object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable?,
                value: Any?,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): Component {
                super.getTableCellRendererComponent(table, null, isSelected, false, row, column)
                icon = value as? Icon
                horizontalAlignment = SwingConstants.CENTER
                return this
            }
        }

        // hasFocus is forced to false so a clicked cell draws no focus border.
        nameColumn.cellRenderer = object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable?,
                value: Any?,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): Component {
                super.getTableCellRendererComponent(table, value, isSelected, false, row, column)
                return this
            }
        }

        // Ignores intermediate selection events and reselections of the current provider. The
        // LOADING card is shown first, and the asynchronous refresh later replaces it.
        providerTable.selectionModel.addListSelectionListener { event ->
            if (!event.valueIsAdjusting) {
                val selectedRow = providerTable.selectedRow
                if (selectedRow >= 0) {
                    val selectedProvider = providerTableModel.getProviderAt(selectedRow)
                    if (selectedProvider.name != currentProvider) {
                        currentProvider = selectedProvider.name
                        modelPanelState = ModelPanelState.LOADING
                        updateModelsDisplay()
                        refreshModelsForProvider(selectedProvider.name)
                    }
                }
            }
        }

        // Clicks act only for OpenAI-compatible providers, and only when the clicked cell
        // currently holds an Icon. Column 1 opens the API key dialog and column 2 deletes the
        // provider; blank cells ignore clicks.
        providerTable.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(event: java.awt.event.MouseEvent) {
                val row = providerTable.rowAtPoint(event.point)
                val col = providerTable.columnAtPoint(event.point)
                if (row >= 0) {
                    val provider = providerTableModel.getProviderAt(row)
                    when (col) {
                        1 -> {
                            if (BYOKProvider.isOpenAICompatible(provider.name)) {
                                val value = providerTableModel.getValueAt(row, 1)
                                if (value is javax.swing.Icon) {
                                    showManageApiKeyDialog(provider.name)
                                }
                            }
                        }
                        2 -> {
                            if (BYOKProvider.isOpenAICompatible(provider.name)) {
                                val value = providerTableModel.getValueAt(row, 2)
                                if (value is javax.swing.Icon) {
                                    deleteProvider(provider.name)
                                }
                            }
                        }
                    }
                }
            }

            // Hover state is cleared when the pointer leaves, or moves below the last row, so no
            // row stays highlighted.
            override fun mouseExited(event: java.awt.event.MouseEvent) {
                providerTableModel.clearHover()
            }
        })

        providerTable.addMouseMotionListener(object : java.awt.event.MouseMotionAdapter() {
            override fun mouseMoved(event: java.awt.event.MouseEvent) {
                val row = providerTable.rowAtPoint(event.point)
                if (row >= 0) {
                    providerTableModel.setHoveredRow(row)
                } else {
                    providerTableModel.clearHover()
                }
            }
        })
    }

    /**
     * Row 0 of the models table is a Select All row; model rows start at row 1.
     */
    private fun setupModelsTable() {
        modelsTable.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
        modelsTable.tableHeader = null
        modelsTable.showVerticalLines = false
        modelsTable.showHorizontalLines = false
        modelsTable.showGrid = false
        modelsTable.isFocusable = false

        // Column 0 draws both the Select All row and each model's checkbox with its label.
        val checkboxColumn = modelsTable.columnModel.getColumn(0)

        checkboxColumn.cellRenderer = object : BooleanTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable?,
                value: Any?,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): java.awt.Component {
                val component = super.getTableCellRendererComponent(
                    table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column
                ) as javax.swing.JCheckBox

                // Add more left padding for all rows
                val leftPadding = if (row == 0) LEFT_PADDING_FIRST_ROW else LEFT_PADDING_OTHER_ROWS
                // Row 0 is indented 14 pixels and model rows 40, so models appear nested under
                // Select All.
                component.border = BorderFactory.createEmptyBorder(0, leftPadding, 0, 0)
                component.horizontalAlignment = javax.swing.SwingConstants.LEFT

                // Handle background based on selection state
                if (isSelected) {
                    component.background = table?.selectionBackground
                } else {
                    component.background = table?.background
                }

                // Configure the label for the "Select All" row
                if (row == 0) {
                    component.text = "Select All"
                    // Apply conditional styling for Select All text based on checkbox state
                    val isChecked = modelsTableModel.getValueAt(0, 0) as? Boolean ?: false
                    component.foreground = if (isChecked && !isSelected) {
                        // When checked and not selected, use default text color
                        javax.swing.UIManager.getColor("Label.foreground")
                    } else {
                        // When unchecked or selected, use disabled text color
                        javax.swing.UIManager.getColor("Label.disabledForeground")
                    }
                } else {
                    // For other rows, show the model name with default text color (selection color is handled above)
                    try {
                        // If getModelAt throws for a row, the checkbox is drawn with empty text
                        // instead of failing the paint.
                        val model = modelsTableModel.getModelAt(row)
                        // Prefers a non-empty capabilities name, falling back to the model id: a
                        // null or blank name shows the id.
                        component.text = model.modelCapabilities?.name?.takeIf { it.isNotEmpty() } ?: model.modelId
                        component.foreground = javax.swing.UIManager.getColor("Label.foreground")
                    } catch (e: Exception) {
                        component.text = ""
                    }
                }

                return component
            }
        }.apply { isOpaque = true }

        // Custom cell editor to match the renderer padding exactly
        checkboxColumn.cellEditor = CustomBooleanTableCellEditor()

        val deleteColumn = modelsTable.columnModel.getColumn(1)
        deleteColumn.maxWidth = JBUIScale.scale(26)
        deleteColumn.cellRenderer = object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable?,
                value: Any?,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
            ): Component {
                super.getTableCellRendererComponent(table, null, isSelected, false, row, column)
                icon = value as? Icon
                horizontalAlignment = SwingConstants.CENTER
                return this
            }
        }

        modelsTable.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(event: java.awt.event.MouseEvent) {
                val row = modelsTable.rowAtPoint(event.point)
                val col = modelsTable.columnAtPoint(event.point)
                // Row 0 is skipped; only custom models can be deleted, and clicks on other rows do
                // nothing.
                if (row >= 0 && col == 1 && row > 0) { // delete column, skip "Select All" row
                    val model = modelsTableModel.getModelAt(row)
                    if (model.isCustomModel) {
                        deleteModel(model)
                    }
                }
            }
        })

    }

    private fun createProviderPanel(): JComponent {
        val panel = JPanel(BorderLayout())

        val titleLabel = JLabel("Providers").apply {
            border = BorderFactory.createEmptyBorder(12, 12, 4, 12)
            foreground = javax.swing.UIManager.getColor("Label.disabledForeground")
        }
        panel.add(titleLabel, BorderLayout.NORTH)

        val scrollPane = JBScrollPane(providerTable).apply {
            border = BorderFactory.createEmptyBorder(0, 12, 12, 0)
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
        }
        panel.add(scrollPane, BorderLayout.CENTER)

        return panel
    }

    /**
     * The card names added below must match the strings updateModelsDisplay passes to
     * CardLayout.show. The header and the empty state each get their own AddModelAction button.
     */
    private fun createModelsPanel(): JComponent {
        val panel = JPanel(BorderLayout())

        val headerPanel = JPanel(BorderLayout()).apply {
            val addModelButton = actionButtonWithText(AddModelAction()).apply {
                border = BorderFactory.createEmptyBorder(6, 7, 6, 0)
            }
            add(addModelButton, BorderLayout.WEST)
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(
                    0, 0, 1, 0,
                    JBUI.CurrentTheme.StatusBar.BORDER_COLOR
                ),
                BorderFactory.createEmptyBorder(0, 0, 0, 0)
            )
        }
        panel.add(headerPanel, BorderLayout.NORTH)

        val centerPanel = JPanel(java.awt.CardLayout())

        modelsScrollPane = JBScrollPane(modelsTable).apply {
            border = BorderFactory.createEmptyBorder(6, 0, 12, 0)
        }
        // The first card added is the one CardLayout shows until updateModelsDisplay switches it.
        centerPanel.add(modelsScrollPane, "TABLE")

        val emptyPanel = JPanel(java.awt.GridBagLayout())
        val gbc = java.awt.GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = java.awt.GridBagConstraints.CENTER
        }

        val contentPanel = JPanel().apply {
            layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
        }

        val buttonPanel = JPanel().apply {
            layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.X_AXIS)
            alignmentX = 0.5f
            add(Box.createHorizontalGlue())

            val addModelCenterButton = actionButtonWithText(AddModelAction()).apply {
                border = BorderFactory.createEmptyBorder(3, 6, 3, 3)
                setLook(BottomPanelActionButtonLook())
            }
            add(addModelCenterButton)
            add(Box.createHorizontalGlue())
        }
        contentPanel.add(buttonPanel)
        contentPanel.add(Box.createVerticalStrut(16))

        val noModelsLabel = JLabel("No models available for this provider").apply {
            alignmentX = 0.5f
            font = font.deriveFont(font.size * 1.1f)
            foreground = javax.swing.UIManager.getColor("Label.disabledForeground")
        }
        contentPanel.add(noModelsLabel)

        emptyPanel.add(contentPanel, gbc)
        emptyStatePanel = emptyPanel
        centerPanel.add(emptyStatePanel, "EMPTY")

        val errorPanel = JPanel(java.awt.GridBagLayout()).apply {
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        }
        val errorGbc = java.awt.GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = java.awt.GridBagConstraints.CENTER
        }
        val errorText = JLabel("Failed to load models, please check your API key and network connection.").apply {
            alignmentX = 0.5f
            font = font.deriveFont(font.size * 1.1f)
            foreground = javax.swing.UIManager.getColor("Label.errorForeground")
        }
        errorPanel.add(errorText, errorGbc)
        errorStatePanel = errorPanel
        centerPanel.add(errorStatePanel, "ERROR")

        val loadingPanel = JPanel(java.awt.GridBagLayout()).apply {
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        }
        val loadingGbc = java.awt.GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = java.awt.GridBagConstraints.CENTER
        }
        val loadingLabel = JLabel("Loading models...").apply {
            alignmentX = 0.5f
            font = font.deriveFont(font.size * 1.1f)
            foreground = javax.swing.UIManager.getColor("Label.disabledForeground")
        }
        loadingPanel.add(loadingLabel, loadingGbc)
        loadingStatePanel = loadingPanel
        centerPanel.add(loadingStatePanel, "LOADING")

        panel.add(centerPanel, BorderLayout.CENTER)
        modelsPanel = centerPanel

        return panel
    }

    /**
     * Loads one provider's rows and applies the panel state, the rows and the visible card
     * together on the EDT through refreshUI.
     */
    internal fun refreshModelsForProvider(providerName: String) {
        suspend fun refreshUI(state: ModelPanelState, models: List<BYOKModel>) {
            withContext(uiContext) {
                modelPanelState = state
                modelsTableModel.setModels(models)
                updateModelsDisplay()
            }
        }

        // Keep the initial API-key check and service read off EDT.
        // Cached rows skip this service read and replay local snapshots only.
        uiScope.launch {
            try {
                // A failed key lookup returns without touching the UI, so a LOADING card set by
                // the caller stays visible.
                val hasApiKey = try {
                    byokService.apiKeys.value.any { it.providerName == providerName }
                } catch (e: Exception) {
                    // When key lookup fails, keep the current panel state.
                    return@launch
                }

                if (!hasApiKey) {
                    // Reset the whole table when this provider has no API key yet.
                    refreshUI(state = ModelPanelState.EMPTY, emptyList())
                    return@launch
                }

                // Reuse the provider's cached rows when present.
                withContext(uiContext) { byokModels[providerName] }?.let { cachedModels ->
                    val state = if (cachedModels.isEmpty()) ModelPanelState.EMPTY else ModelPanelState.TABLE
                    refreshUI(state, cachedModels)
                    return@launch
                }

                var filteredModels = byokService.getModelsForProvider(providerName)
                val state = if (filteredModels.isEmpty()) ModelPanelState.EMPTY else ModelPanelState.TABLE
                // After a key is added through Add Models, every fetched model is marked
                // registered and queued. Because isRegistered is now true, addPendingCommand never
                // skips them: three fetched models a, b and c queue "P_a", "P_b" and "P_c".
                // Resetting the flag keeps later fetches from queuing again.
                withContext(uiContext) {
                    if (autoRegisterModels[providerName] == true) {
                        filteredModels = filteredModels.map { model -> model.copy(isRegistered = true) }
                        filteredModels.forEach { model -> addPendingCommand(model.providerName, model) }
                        autoRegisterModels[providerName] = false
                    } else {
                        // Update the table model immediately from the fresh data
                        modelsTableModel.setModels(filteredModels)
                    }
                    // Storing the fetched list means later refreshes of this provider replay it
                    // instead of calling the service.
                    byokModels[providerName] = filteredModels
                }
                refreshUI(state, filteredModels)
            } catch (e: Exception) {
                // A failed refresh should show the error state, not stale rows from before the error.
                refreshUI(state = ModelPanelState.ERROR, emptyList())
            }
        }
    }

    /**
     * Shows the card that matches modelPanelState; revalidate and repaint make the switch visible
     * immediately.
     */
    internal fun updateModelsDisplay() {
        val cardLayout = modelsPanel?.layout as? java.awt.CardLayout ?: return
        when (modelPanelState) {
            ModelPanelState.LOADING -> cardLayout.show(modelsPanel, "LOADING")
            ModelPanelState.ERROR -> cardLayout.show(modelsPanel, "ERROR")
            ModelPanelState.TABLE -> cardLayout.show(modelsPanel, "TABLE")
            ModelPanelState.EMPTY -> cardLayout.show(modelsPanel, "EMPTY")
        }
        modelsPanel?.revalidate()
        modelsPanel?.repaint()
    }

    /**
     * The parent scope is passed on, so that dialog's work is not tied to this dialog's uiScope.
     */
    private fun showManageApiKeyDialog(providerName: String) {
        val dialog = BYOKManageApiKeyDialog(project, parentScope, providerName)
        // On OK this shows the LOADING card and updates the provider's settings icon; no fetch is
        // started here.
        if (dialog.showAndGet()) {
            modelPanelState = ModelPanelState.LOADING
            updateModelsDisplay()

            providerTableModel.refreshSettingsIcon(providerName)
        }
    }

    /**
     * Matches queued keys built as "<provider>_<modelId>".
     */
    private fun providerKeyPrefix(providerName: String): String = "${providerName}_"

    /**
     * For an OpenAI-compatible provider without an API key, it first asks for the key, flags
     * auto-registration and returns without opening the add-model dialog. Otherwise it opens
     * BYOKAddModelDialog.
     */
    private inner class AddModelAction : AnAction("Add Models", "Add a new model", AllIcons.General.Add) {
        override fun actionPerformed(e: AnActionEvent) {
            val provider = currentProvider ?: return

            if (BYOKProvider.isOpenAICompatible(provider)) {
                // A failed key lookup counts as no key, so the key dialog is shown.
                val hasApiKey = try {
                    byokService.apiKeys.value.any { it.providerName == provider }
                } catch (_: Exception) {
                    false
                }
                if (!hasApiKey) {
                    // Open API Key dialog first when missing.
                    val addKeyDialog = BYOKManageApiKeyDialog(project, parentScope, provider)
                    if (addKeyDialog.showAndGet()) {
                        autoRegisterModels[provider] = true
                        modelPanelState = ModelPanelState.LOADING
                        updateModelsDisplay()
                        providerTableModel.refreshSettingsIcon(provider)
                    }
                    return
                }
            }

            val dialog = BYOKAddModelDialog(project, parentScope, provider)
            if (dialog.showAndGet()) {
                val model = dialog.addedModel
                if (model != null) {
                    // The added model is appended to the cached rows, which become a one-element
                    // list when the provider had no cache.
                    val currentModels = byokModels[provider] ?: emptyList()
                    byokModels[provider] = currentModels + model
                }
                // The LOADING card shows until the cached rows, now with the added model, are
                // replayed; no fetch is started.
                modelPanelState = ModelPanelState.LOADING
                updateModelsDisplay()
                refreshModelsForProvider(provider)
            }
        }
    }

    /**
     * Mirrors the checkbox renderer for the editing component, except that Select All coloring
     * depends only on the checked state, not on selection.
     */
    private inner class CustomBooleanTableCellEditor : BooleanTableCellEditor() {
        override fun getTableCellEditorComponent(
            table: JTable,
            value: Any,
            isSelected: Boolean,
            row: Int,
            column: Int
        ): Component {
            val component = super.getTableCellEditorComponent(
                table,
                value,
                isSelected,
                row,
                column
            ) as javax.swing.JCheckBox

            // Add left padding for all rows
            val leftPadding = if (row == 0) LEFT_PADDING_FIRST_ROW else LEFT_PADDING_OTHER_ROWS
            component.border = BorderFactory.createEmptyBorder(0, leftPadding, 0, 0)
            component.horizontalAlignment = javax.swing.SwingConstants.LEFT

            // Set text based on row
            if (row == 0) {
                component.text = "Select All"
                val isChecked = modelsTableModel.getValueAt(0, 0) as? Boolean ?: false
                // Checked Select All uses the normal label color and unchecked uses the disabled
                // color.
                component.foreground = if (isChecked) {
                    javax.swing.UIManager.getColor("Label.foreground")
                } else {
                    javax.swing.UIManager.getColor("Label.disabledForeground")
                }

            } else {
                // As in the renderer, a row that getModelAt cannot resolve is edited with empty
                // text.
                try {
                    val model = modelsTableModel.getModelAt(row)
                    component.text = model.modelCapabilities?.name?.takeIf { it.isNotEmpty() } ?: model.modelId
                } catch (e: Exception) {
                    component.text = ""
                }
            }

            return component
        }
    }
}
