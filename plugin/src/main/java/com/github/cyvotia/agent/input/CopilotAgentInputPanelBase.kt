/*
 * Builds the agent chat input panel. It stacks a working-set card above a bordered area that holds
 * the context reference panel, the text input and a bottom toolbar. The toolbar holds the
 * chat-mode combo box, the model picker, the tools and MCP log buttons, and the delegate and
 * send/stop buttons. Text edits are mirrored into a project-level input manager and drive the
 * enabled state of the send and delegate buttons. Chat-mode events, MCP tool flows, feature flags
 * and settings drive button visibility and model selection. Subclasses must call
 * initializeCommonComponents, which assembles the layout and starts the listeners and collectors.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.chatMode.ChatModeChangeEvent
import com.github.cyvotia.agent.chatMode.ChatModeChangeListener
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.references.AgentReferenceRemovalListener
import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.agent.settings.CopilotAgentUserSettings
import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.input.CopilotChatInputToolBarPanel
import com.github.cyvotia.chat.input.CopilotInputBorderFocusListener
import com.github.cyvotia.chat.input.SendStopActionButtonPanel
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.codingAgent.Utils
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.model.CompositeModelService
import com.github.cyvotia.model.ModelPickerFactory
import com.github.cyvotia.model.ModelScope
import com.github.cyvotia.model.UserSelectedModelService
import com.github.cyvotia.model.component.ModelPickerContainer
import com.github.cyvotia.platform.utils.ImagePasteUtil
import com.github.cyvotia.platform.utils.getOpenFiles
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.CopilotSettingsListener
import com.github.cyvotia.settings.SettingKey
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.github.cyvotia.util.CopilotNotificationUtils
import com.github.cyvotia.util.DoNotAskOptionUtils
import com.github.cyvotia.util.combineStates
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.util.preferredWidth
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBInsets

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.border.Border
import javax.swing.event.DocumentEvent

import kotlin.math.max

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base class for Copilot Agent Input Panel implementations.
 *
 * This abstract base class provides common functionality shared between different
 * implementations of the agent input panel, including:
 * - Text input area management
 * - Context panel handling
 * - Model picker container
 * - Button state management
 */
abstract class CopilotAgentInputPanelBase(
  protected val project: Project,
  coroutineScope: CoroutineScope,
  initialInput: String? = null,
  protected val inputHistory: InputHistory,
  protected val messageBus: CopilotMessageBus,
) : JPanel(BorderLayout()), ChatModeChangeListener {

  /**
   * A SupervisorJob is parented to the caller's Job. Cancelling the outer scope stops every
   * collector launched here, while one failing collector does not cancel its siblings or the
   * parent.
   */
  private val coroutineScope =
    CoroutineScope(CoroutineName("copilot.agent.input.panel") + SupervisorJob(coroutineScope.coroutineContext[Job]))

  /**
   * Exposes the mcpTools flow that drives the MCP log button and the refresh after a chat-mode
   * change.
   */
  private val mcpToolsService = MCPToolsService.getInstance()

  /**
   * A project-level store for the draft text. The document listener in init writes to it on every
   * edit, and addNotify reads it back, so the draft survives the panel being removed and
   * re-attached.
   */
  private val inputManager = project.service<CopilotChatInputManager>()

  // Text input area
  val textInputArea: CopilotAgentInputTextArea = CopilotAgentInputTextArea(
    project = project,
    initialInput = initialInput,
    inputHistory = inputHistory,
    messageBus = messageBus,
    onSubmit = { },
    onSubmitWithDataContext = { },
    onStop = { },
    clearContextCallback = { clearContext() },
    addOpenFilesCallback = { addAllOpenFiles() },
    addImageFileToContextPanel = { imageFile ->
      contextPanel.addReference(project, imageFile)
    },
    getCurrentContextFileUris = { contextPanel.fileUris },
    addFileToContextPanel = { file -> contextPanel.addReference(project, file) },
    removeFileFromContextPanelByFileName = { filename ->
      contextPanel.files.filter { it.name == filename }.forEach { contextPanel.removeReference(it) }
    }
  )

  /**
   * Hidden while the working-set view model has no files. The ItemCountChanged subscription
   * re-evaluates visibility whenever files are added or removed.
   */
  val workingSetPanel = CopilotAgentInputWorkingSetPanel(project).apply {
    alignmentX = Component.LEFT_ALIGNMENT
    border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
    isVisible = workingSetViewModel.workingSetFiles.isNotEmpty()
    workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemCountChanged) {
      isVisible = workingSetViewModel.workingSetFiles.isNotEmpty()
    }
  }

  /**
   * The text area's callbacks reach this field only when they run. They depend on construction
   * having passed this line, because Kotlin initializes properties in declaration order.
   */
  protected val contextPanel = CopilotAgentContextPanel(project)

  /**
   * Applied to the input area while the text area has focus, through the focus listener set up in
   * initializeCommonComponents.
   */
  protected val focusedBorder: Border = RoundLineBorder(Style.Colors.InputArea.FocusedBorder, 2, true, 4)

  /**
   * The unfocused outline uses 1 where the focused one uses 2. The added 1-pixel empty border is
   * meant to give both borders equal insets, so swapping them on focus does not shift content.
   */
  protected val unfocusedBorder: Border = BorderFactory.createCompoundBorder(
    RoundLineBorder(Style.Colors.InputArea.UnfocusedBorder, 1, true, 4),
    BorderFactory.createEmptyBorder(1, 1, 1, 1)
  )

  protected val mcpToolsAction = object : DumbAwareAction(
    "MCP", "MCP", CopilotIcons.McpTools
  ) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
      val currentProject = e.project ?: return
      // Does nothing unless the current chat mode carries custom agent tools. It also does nothing
      // when the chat client has no MCP client.
      currentProject.service<ChatModeService>().currentMode.value.customChatAgents?.tools?.let {
        CopilotAgentChatClient.getInstance(currentProject).copilotMCPClient?.showMCPToolsList(currentProject, it)
      }
    }
  }

  /**
   * The cloned presentation has empty text, so the button shows only its icon, and the description
   * is replaced by the tooltip-style label.
   */
  protected val toolsButton = ActionButtonWithText(
    mcpToolsAction,
    mcpToolsAction.templatePresentation.clone().apply { text = ""; description = "Configure tools" },
    ActionPlaces.UNKNOWN,
    ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
  ).apply {
    isFocusable = true
    // ENTER is bound in the focused input map and calls click(), so keyboard users can trigger the
    // action once the button has focus.
    inputMap.put(KeyStroke.getKeyStroke("ENTER"), "executeAction")
    actionMap.put("executeAction", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) {
        click()
      }
    })
    look = BottomPanelActionButtonLook()
    // Computed once here from the current mode and flags. It is recomputed by
    // initializeCommonComponents, by mode refreshes and by feature-flag or setting changes.
    isVisible = shouldShowToolsButton()
  }

  protected val mcpLogAction = object : DumbAwareAction(
    "MCP", "MCP", CopilotIcons.Warning
  ) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
      CopilotAgentChatClient.getInstance(e.project).copilotMCPClient?.showMCPLogMessage(e.project!!)
    }
  }

  /**
   * Hidden until updateMcpLogButton finds servers in error; its description then carries the error
   * count.
   */
  protected val mcpLogButton = ActionButtonWithText(
    mcpLogAction,
    mcpLogAction.templatePresentation.clone(),
    ActionPlaces.UNKNOWN,
    ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
  ).apply {
    isFocusable = true
    inputMap.put(KeyStroke.getKeyStroke("ENTER"), "executeAction")
    actionMap.put("executeAction", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) {
        click()
      }
    })

    // Style the button
    border = BorderFactory.createEmptyBorder(3, 0, 3, 0)
    look = BottomPanelActionButtonLook()
  }

  /**
   * Send goes through textInputArea.submit(). Stop publishes onStop on InputSendStopListener.TOPIC
   * with this panel's data context, so whoever owns the running request can cancel it.
   */
  protected val sendButtonPanel = SendStopActionButtonPanel(
    onSend = { textInputArea.submit() },
    onStop = {
      // Publish stop event to message bus
      val dataContext = DataManager.getInstance().getDataContext(this)
      messageBus.syncPublisher(InputSendStopListener.TOPIC).onStop(dataContext)
    }
  )

  protected val delegateAction = object : DumbAwareAction(
    null, "Delegate to Coding Agent", CopilotIcons.SendToCodingAgent
  ) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
      val settings = CopilotAgentUserSettings.getInstance()
      // The confirmation runs only until the user ticks do-not-ask. The getter and setter store
      // that choice in CopilotAgentUserSettings, which skips this whole block afterwards.
      if (!settings.suppressDelegateToCodingAgentWarning) {
        // Create a proper 'Do not ask again' option
        val doNotAskOption = DoNotAskOptionUtils(
          getSuppressed = { settings.suppressDelegateToCodingAgentWarning },
          setSuppressed = { settings.suppressDelegateToCodingAgentWarning = it })

        val result = MessageDialogBuilder.yesNoCancel(
          CopilotBundle.get("codingAgent.delegate.confirmDialog.title"),
          CopilotBundle.get("codingAgent.delegate.confirmDialog.message")
        ).yesText(CopilotBundle.get("codingAgent.delegate.confirmDialog.continue"))
          .noText(CopilotBundle.get("codingAgent.delegate.confirmDialog.learnMore"))
          .cancelText(CopilotBundle.get("codingAgent.delegate.confirmDialog.cancel"))
          .doNotAsk(doNotAskOption)
          .icon(Messages.getQuestionIcon())
          .show(project)

        // YES falls through to the submit below. NO opens the documentation in the browser and
        // aborts. CANCEL aborts without submitting.
        when (result) {
          Messages.YES -> {
            // Continue with delegate action
          }

          Messages.NO -> {
            // Open documentation link
            BrowserUtil.browse("https://docs.github.com/en/copilot/concepts/agents/coding-agent/about-coding-agent")
            return
          }

          Messages.CANCEL -> {
            // Cancel the action
            return
          }
        }
      }

      // A child data context inherits everything from the event's context and adds AGENT_SLUG. The
      // same submit path as the send button can then route this request to the coding agent.
      textInputArea.submit(SimpleDataContext.builder().also {
        it.setParent(e.dataContext)
        it.add(CopilotAgentDataKeys.AGENT_SLUG, "github-copilot-coding-agent")
      }.build())
    }
  }

  protected val delegateButton = ActionButtonWithText(
    delegateAction,
    delegateAction.templatePresentation.clone(), ActionPlaces.UNKNOWN,
    ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
  ).apply {
    isFocusable = true
    inputMap.put(KeyStroke.getKeyStroke("ENTER"), "executeAction")
    actionMap.put("executeAction", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) {
        click()
      }
    })
    look = BottomPanelActionButtonLook()
    // After this, only updateSendButtonState enables the button, and only when there is text and
    // submitAllowed is true. preventSubmit disables it again.
    isEnabled = false // Initially disabled until we have input
    // Visibility follows the coding-agent feature check. It is re-evaluated by the feature-flag
    // and settings listeners through updateDelegateAndToolsButtonVisibility.
    isVisible = Utils.isCodingAgentFeatureEnabled()
  }

  /**
   * Lays the delegate button out to the left of the send/stop panel on a single horizontal row.
   */
  protected val sendButtonGroup = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.X_AXIS)
    isOpaque = false
    add(delegateButton)
    add(sendButtonPanel)
  }

  /**
   * Created for both chat and agent scopes. showModelPicker(modelScope) decides which scope's
   * picker is shown at a given moment.
   */
  private var modelPickerContainer: ModelPickerContainer = project.service<ModelPickerFactory>()
    .createModelPickerContainer(ModelScope.ChatPanel, ModelScope.AgentPanel)

  /**
   * False between preventSubmit and allowSubmit. updateSendButtonState reads it so the delegate
   * button stays disabled while a request runs, even if the text changes.
   */
  private var submitAllowed = true

  /**
   * The tools collector started by the latest mode refresh; replaced on each refresh.
   */
  private var mcpToolsRefreshJob: Job? = null

  /** Disconnects this connection when the panel's coroutine scope completes. */
  private fun MessageBusConnection.endWithPanel(): MessageBusConnection = also { connection ->
    coroutineScope.coroutineContext[Job]?.invokeOnCompletion { connection.disconnect() }
  }

  /**
   * The toolbar is a single grid row. Column 0 is the mode combo, column 1 is the model picker
   * added later in initializeCommonComponents, then tools at 2 and MCP log at 3. The send group at
   * 4 is anchored to the line end with weightx 1.0, so it absorbs all spare width.
   */
  protected val bottomPanel = CopilotChatInputToolBarPanel().apply {
    alignmentX = Component.LEFT_ALIGNMENT
    add(project.service<ChatModeService>().createComboBox(), createConstraints(0, insets = JBInsets.create(6, 3)))
    add(toolsButton, createConstraints(2))
    add(mcpLogButton, createConstraints(3))
    add(sendButtonGroup, createConstraints(4, GridBagConstraints.LINE_END, 1.0))
  }

  protected val textAreaWrapper = CopilotAgentInputPanelWrapper(
    textInputArea
  )

  protected val contentPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    isOpaque = false
    add(contextPanel)
    add(textAreaWrapper)
  }

  /**
   * A vertical split puts the working set on top and the input content below. It starts at 0.3 and
   * stores the proportion under the given key, and honouring minimum sizes keeps either side from
   * being squeezed below its minimum.
   */
  protected val splitter = OnePixelSplitter(true, "copilot.agent.input.splitter", 0.3f).apply {
    firstComponent = workingSetPanel
    secondComponent = contentPanel
    setHonorComponentsMinimumSize(true)
  }

  /**
   * Creates GridBagConstraints for component layout.
   */
  private fun createConstraints(
    gridx: Int,
    anchor: Int = GridBagConstraints.LINE_START,
    weightx: Double = 0.0,
    insets: JBInsets = JBInsets.create(6, 0),
  ): GridBagConstraints {
    // Every cell sits in row 0 and stretches vertically only. The caller picks the column, anchor,
    // horizontal weight and insets.
    return GridBagConstraints().apply {
      fill = GridBagConstraints.VERTICAL
      this.anchor = anchor
      this.weightx = weightx
      this.gridwidth = 1
      this.gridx = gridx
      this.gridy = 0
      this.insets = insets
    }
  }

  internal fun updateMcpLogButton(mcpTools: List<McpServerWithTools>) {
    // Only servers whose status string is exactly "error" count.
    val errorServers = mcpTools.filter { mcpTool -> mcpTool.status == "error" }
    val errorCount = errorServers.size
    val hasErrorServer = errorCount > 0

    // All three conditions must hold: at least one erroring server, MCP enabled, and agent mode.
    // Ask mode therefore never shows the button.
    mcpLogButton.isVisible = hasErrorServer && FeatureFlagManager.isMcpEnabled() && isAgentMode()

    if (hasErrorServer) {
      val serverText = if (errorCount == 1) "server" else "servers"
      // For example, two servers in error give "Error loading 2 servers", and one gives "Error
      // loading 1 server". With no errors the old description is left alone, but the button is
      // hidden.
      mcpLogButton.presentation.description = "Error loading $errorCount $serverText"
    }

    // Repaint the parent container
    mcpLogButton.parent?.repaint()
  }

  init {
    isFocusTraversalPolicyProvider = true

    // The custom policy makes the text input the default focus target when focus enters this
    // panel.
    focusTraversalPolicy = FocusTraversalPolicy()

    // The connection is tied to the plugin service's lifetime and also ends when this panel's
    // coroutine scope completes.
    project.messageBus.connect(CopilotPluginService.getInstance(project))
      .endWithPanel()
      .subscribe(ChatModeChangeListener.TOPIC, this)
    // A chip removed with its × takes its "#file:" reference out of the input as well.
    Disposer.register(CopilotPluginService.getInstance(project), AgentReferenceRemovalListener.register { chip ->
      if (chip.project == project) textInputArea.removeFileReference(chip.virtualFile.name)
    })

    textInputArea.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        // Mirrors every edit, including programmatic ones such as clearContext and addNotify, into
        // the input manager.
        inputManager.setInput(textInputArea.text)
      }
    })
  }

  protected val currentChatMode: ChatMode
    get() = project.service<ChatModeService>().currentMode.value

  /**
   * Agent mode uses the agent scope. Every other mode, ask or custom, falls back to the chat
   * scope.
   */
  protected val modelScope: ModelScope
    get() = if (isAgentMode()) ModelScope.AgentPanel else if (isAskMode()) ModelScope.ChatPanel else ModelScope.ChatPanel

  private val selectedModel: CopilotModel?
    get() = project.service<UserSelectedModelService>().getSelectedModel(modelScope)

  /**
   * Allow submit functionality - switches from stop to send button.
   */
  fun allowSubmit() {
    // The flag is set before updateSendButtonState so the delegate button can be re-enabled when
    // text is already present.
    submitAllowed = true
    showSendButton()
    textInputArea.allowSubmit()
    updateSendButtonState()
  }

  /**
   * Prevent submit functionality - switches from send to stop button.
   */
  fun preventSubmit() {
    // The delegate button is disabled directly because updateSendButtonState is not called here;
    // later text edits keep it disabled while this flag is false.
    submitAllowed = false
    showStopButton()
    textInputArea.preventSubmit()
    delegateButton.isEnabled = false
  }

  /**
   * Show Send button if not enabled and Stop button was enabled, by default shows "Send".
   */
  protected fun showSendButton() {
    // The lambda reads the current text rather than a snapshot, so the send panel evaluates
    // emptiness when it needs it.
    sendButtonPanel.showSendButton(predicate = { textInputArea.text.isNotEmpty() })
  }

  /**
   * Show Stop button if not enabled and Send button was enabled, by default shows "Stop".
   */
  protected fun showStopButton() {
    sendButtonPanel.showStopButton()
  }

  /**
   * Update the send button state (enabled/disabled based on input).
   */
  private fun updateSendButtonState() {
    // For example, text "a" with submitAllowed false enables Send but leaves Delegate disabled.
    // Empty text disables both regardless of the flag.
    val canSubmit = textInputArea.text.isNotEmpty()
    if (canSubmit) {
      sendButtonPanel.enableSendButton()
      delegateButton.isEnabled = submitAllowed
    } else {
      sendButtonPanel.disableSendButton()
      delegateButton.isEnabled = false
    }
  }

  /**
   * Initialize common components and setup.
   * This method should be called by subclasses during their initialization.
   */
  protected fun initializeCommonComponents() {
    isOpaque = false

    // Inserted at column 1, between the mode combo box and the tools button, the column that
    // bottomPanel leaves free.
    bottomPanel.add(modelPickerContainer, createConstraints(1))

    coroutineScope.launch {
      // Each emitted tool list is handed to the EDT with invokeLater, because updateMcpLogButton
      // touches Swing components.
      mcpToolsService.mcpTools.collect { mcpTools ->
        ApplicationManager.getApplication().invokeLater {
          updateMcpLogButton(mcpTools)
        }
      }
    }

    coroutineScope.launch {
      val userSelectedModelService = project.service<UserSelectedModelService>()
      val chatModelState = userSelectedModelService.getSelectedModelState(ModelScope.ChatPanel)
      val agentModelState = userSelectedModelService.getSelectedModelState(ModelScope.AgentPanel)
      // Both scope states are combined, and the value for the scope matching the current chat mode
      // is picked. The context panel then updates its reference components for that model on the
      // EDT.
      val copilotModelState = combineStates(chatModelState, agentModelState) { selectedModelForChat, selectedModelForAgent ->
        when (modelScope) {
          ModelScope.ChatPanel -> selectedModelForChat
          ModelScope.AgentPanel -> selectedModelForAgent
          else -> selectedModelForChat // fallback
        }
      }

      copilotModelState.collect { copilotModel ->
        withContext(Dispatchers.EDT) {
          contextPanel.updateReferenceComponents(copilotModel)
        }
      }
    }

    // Initialize current file when component is shown
    addComponentListener(object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent) {
        // The current file is refreshed when the panel is shown, once right away, and whenever the
        // editor selection changes.
        contextPanel.updateCurrentFile(project)
      }
    })

    // Initialize current file immediately
    contextPanel.updateCurrentFile(project)

    // Listen for file editor selection changes to update current file
    project.messageBus.connect().endWithPanel().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) {
        contextPanel.updateCurrentFile(project)
      }
    })

    // Listen for feature flags changes to update delegate button visibility
    project.messageBus.connect(CopilotPluginService.getInstance(project))
      .endWithPanel()
      .subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener { featureFlags ->
        updateDelegateAndToolsButtonVisibility(Utils.isCodingAgentFeatureEnabled(featureFlags))
      })

    ApplicationManager.getApplication().messageBus.connect(CopilotPluginService.getInstance(project))
      .endWithPanel()
      .subscribe(CopilotApplicationState.SETTINGS_TOPIC, object : CopilotSettingsListener {
        override fun onSettingsChanged(key: SettingKey) {
          // An identity comparison means only the coding-agent setting triggers a visibility
          // update; other settings are ignored.
          if (key === SettingKey.ENABLE_CODING_AGENT) {
            updateDelegateAndToolsButtonVisibility(Utils.isCodingAgentFeatureEnabled())
          }
        }
      })

    // Listen to text changes to update send button state
    textInputArea.document.whenTextChanged { _: String ->
      updateSendButtonState()
    }

    val workingSetCardPanel = CopilotAgentWorkingSetCard(workingSetPanel)
    val inputAreaPanel = JPanel().apply {
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      isOpaque = false
      // Picks the starting border. After that, the focus listener on the text area swaps between
      // focusedBorder and unfocusedBorder.
      border = if (this.isFocusOwner) {
        focusedBorder
      } else {
        unfocusedBorder
      }
      add(contentPanel)
      add(bottomPanel)
    }

    val mainPanel = JPanel().apply {
      alignmentX = Component.LEFT_ALIGNMENT
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      isOpaque = false
      border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
      add(workingSetCardPanel)
      add(inputAreaPanel)
    }

    // Focus is tracked on the text area, not on inputAreaPanel, so the highlight follows where the
    // user types.
    textInputArea.addFocusListener(CopilotInputBorderFocusListener(this,
      onFocusGained = {
        inputAreaPanel.border = focusedBorder
      }, onFocusLost = {
        inputAreaPanel.border = unfocusedBorder
      }))

    add(mainPanel, BorderLayout.CENTER)

    // Visibility is recomputed here because the chat mode may have changed between field
    // initialization and this call.
    modelPickerContainer.showModelPicker(modelScope)
    toolsButton.isVisible = shouldShowToolsButton()
  }

  protected fun afterSubmit() {
  }

  /**
   * Clear the current context and input.
   */
  internal fun clearContext() {
    // Clearing the text goes through the document listeners, so the input manager is emptied and
    // Send and Delegate become disabled.
    textInputArea.text = ""
    contextPanel.removeAllReferences()
    // Resets the pasted-image counter for the agent UI, so image numbering starts over with the
    // next paste.
    ImagePasteUtil.resetImageCounter(UiKindType.AGENT)
  }

  /**
   * Add all open files to the context panel.
   */
  internal fun addAllOpenFiles() {
    // Each open file goes through contextPanel.addReference, the same path as files added from the
    // text area.
    getOpenFiles(project).forEach { file ->
      contextPanel.addReference(project, file)
    }
  }

  /**
   * The width is the larger of the working-set and toolbar preferred widths, and the height comes
   * from the layout. For example, widths 300 and 420 give a preferred width of 420.
   */
  override fun getPreferredSize(): Dimension = Dimension(
    max(workingSetPanel.preferredWidth, bottomPanel.preferredWidth), super.getPreferredSize().height
  )

  /**
   * Check if current mode is Agent mode.
   */
  private fun isAgentMode(): Boolean = currentChatMode.isAgentKind

  /**
   * Check if current mode is Ask mode.
   */
  private fun isAskMode(): Boolean = currentChatMode.isAskKind

  /**
   * Determines whether the tools button should be visible based on custom agent feature flag and agent mode.
   * - If custom agent feature flag is enabled: show for any custom agent, and for built-in modes show only for agent mode
   * - If custom agent feature flag is disabled: show for all agent modes (preserves existing behavior)
   *
   * @return true if the tools button should be visible, false otherwise
   */
  private fun shouldShowToolsButton(): Boolean {
    // With custom agents on, a built-in mode shows the tools only if it is the agent mode, and any
    // custom mode always shows them. With the flag off, the agent-kind check alone decides.
    return if (FeatureFlagManager.isCustomAgentEnabled()) {
      val chatModeService = project.service<ChatModeService>()
      val currentChatMode = chatModeService.currentMode.value

      // If the current chat mode is a built-in mode, only show for agent mode
      if (currentChatMode.isBuiltIn) {
        currentChatMode.id == ChatModeService.BuiltInChatModes.agent.id
      } else {
        // For custom agents (non-built-in modes), always show regardless of Agent mode toggle
        true
      }
    } else {
      isAgentMode()
    }
  }

  /**
   * Updates the visibility of both the delegate button and tools button based on the given feature flag status.
   * Ensures the update occurs on the Swing Event Dispatch Thread (EDT) and triggers UI refresh.
   *
   * @param shouldBeVisible Whether the buttons should be visible
   */
  private fun updateDelegateAndToolsButtonVisibility(shouldBeVisible: Boolean) {
    // Listeners can fire off the EDT, so the updates are wrapped in runInEdt. Revalidating the
    // parent relays the send group after the delegate button appears or disappears.
    runInEdt {
      // Update delegate button visibility
      delegateButton.isVisible = shouldBeVisible
      delegateButton.parent?.revalidate()
      delegateButton.parent?.repaint()

      // Update tools button visibility
      toolsButton.isVisible = shouldShowToolsButton()
    }
  }

  override fun addNotify() {
    super.addNotify()
    // Restores the draft saved by the input manager when the panel is attached. The document
    // listener then writes the same value back.
    textInputArea.text = inputManager.getInput()
  }

  /**
   * Refreshes the input panel UI based on the current chat mode.
   * This method handles UI synchronization when custom chat agent changes occur.
   */
  private fun refreshInputPanel() {
    // Update tools button visibility based on current mode
    toolsButton.isVisible = shouldShowToolsButton()

    // Force model re-selection based on current chat mode
    // This ensures that if the chat mode specifies a model, it's properly set
    currentChatMode.model?.let { modelString ->
      val (parsedModelName, parsedProvider) = ChatMode.parseModel(modelString)

      // An empty model name means the mode's model string could not be parsed, so the user gets a
      // warning and the picker is left unchanged.
      if (parsedModelName.isEmpty()) {
        CopilotNotificationUtils.showWarning(project, "Invalid model format: $modelString")
      } else {
        // Get the CompositeModelService to resolve the model
        val compositeModelService = service<CompositeModelService>()
        // The parsed name and provider are resolved through the composite model service. A null
        // result means no known model matches, and only a warning is shown.
        val targetModel = compositeModelService.getModel(parsedModelName, parsedProvider)

        if (targetModel == null) {
          CopilotNotificationUtils.showWarning(project, "Model with name $parsedModelName and provider $parsedProvider not found")
        } else {
          // Update the model picker to the new model
          modelPickerContainer.setSelectedModel(modelScope, targetModel)
        }
      }
    }

    // Refresh the model picker container to update available models
    modelPickerContainer.showModelPicker(modelScope)
    contextPanel.updateReferenceComponents(selectedModel)

    // Update tools button in case custom tools have changed
    mcpToolsRefreshJob?.cancel()
    mcpToolsRefreshJob = coroutineScope.launch {
      // Collecting the tools flow re-applies tools-button visibility and MCP log state on the EDT
      // after the mode change.
      mcpToolsService.mcpTools.collect { mcpToolsList ->
        ApplicationManager.getApplication().invokeLater {
          toolsButton.isVisible = shouldShowToolsButton()
          updateMcpLogButton(mcpToolsList)
        }
      }
    }
  }

  /**
   * Implementation of ChatModeChangeListener.
   * Handles chat mode changes with proper error handling and UI refresh.
   */
  override fun onChatModeChanged(event: ChatModeChangeEvent) {
    // Skip processing if the change was discarded
    if (event.discarded) {
      // A change that was already discarded by the time this listener runs needs no UI refresh.
      return
    }

    // Refresh value and sync UI
    runInEdt {
      refreshInputPanel()
    }

    // Also listen for discard events in case they come later
    event.onDiscarded {
      // If the change is discarded later, the panel refreshes again. refreshInputPanel reads the
      // current mode, so the UI follows whatever mode is active then.
      runInEdt {
        refreshInputPanel()
      }
    }
  }

  private inner class FocusTraversalPolicy : LayoutFocusTraversalPolicy() {
    override fun getDefaultComponent(aContainer: Container?): Component? {
      // Only for this panel is the default component searched inside textInputArea. Nested
      // containers keep the standard layout-based choice.
      if (aContainer === this@CopilotAgentInputPanelBase) {
        return super.getDefaultComponent(textInputArea)
      }
      return super.getDefaultComponent(aContainer)
    }
  }
}
