/*
 * Shows a combo box of models and trailing action links that stays in sync with a
 * ModelPickerViewModel in both directions. While the component is displayed, a coroutine scope
 * collects the view model's models, action links and selected model and applies them on the EDT. A
 * user's pick flows back through an item listener to viewModel.selectModel. Every programmatic
 * change runs inside withProgrammaticUpdate, which raises a shared counter so the listener can
 * tell those events apart from user picks. The preferred width follows the selected row's text,
 * capped in inline scope.
 */
package com.github.cyvotia.model.component

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.model.ModelCategory
import com.github.cyvotia.model.ModelPickerViewModel
import com.github.cyvotia.model.ModelScope
import com.github.cyvotia.model.category
import com.github.cyvotia.util.combineStates
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.components.ActionLink
import com.intellij.ui.util.width
import com.intellij.util.ui.UIUtil
import java.awt.Dimension
import java.awt.event.ItemEvent
import java.util.concurrent.atomic.AtomicLong
import javax.swing.plaf.basic.BasicArrowButton
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A combo box component for selecting AI models.
 *
 * This class provides a standardized model selection interface that can be reused across
 * different UI components where model selection is required.
 *
 * Key features:
 * 1. Display:
 *    - Shows all available models grouped by category, followed by optional action links.
 *    - In [ModelScope.Inline] scope the preferred width is capped.
 *
 * 2. Selection persistence:
 *    - Preserves selected model when models are updated
 *    - Uses model ID for stable identification
 *
 * 3. User interaction:
 *    - Click to open dropdown with model list
 *    - Selection changes are passed to the view model
 *    - Preferred size adjusts based on selected model name length.
 *
 * @param parentCoroutineScope The parent coroutine scope for lifecycle management
 * @param viewModel The view model managing the list of models and selection state
 */
class ModelPickerComboBox(
    parentCoroutineScope: CoroutineScope,
    private val viewModel: ModelPickerViewModel,
) : ComboBox<ModelItem>() {
    /**
     * Kept so that every addNotify can build a fresh child scope; the scope itself cannot be
     * reused once removeNotify has cancelled it.
     */
    private val parentCoroutineContext = parentCoroutineScope.coroutineContext
    /**
     * Non-null only between addNotify and removeNotify; it owns the collectors started by
     * observeViewModel.
     */
    private var coroutineScope: CoroutineScope? = null

    // Tracks the current list of models to avoid unnecessary UI updates.
    private var currentModels: List<CopilotModel> = emptyList()

    // Tracks the current list of action links to handle updates.
    private var currentActionLinks: List<ActionLink> = emptyList()

    // Counter to track if we're in a programmatic update (for combo box updates).
    // > 0 means we're in a programmatic update, suppress listeners on the combo box.
    internal val programmaticUpdateCounter = AtomicLong(0)

    /**
     * The item listener that revalidates is added before the user interaction listener, so both
     * run on every item event, programmatic ones included.
     */
    init {
        // Make the combo box non-opaque to show the background of the parent component.
        isOpaque = false

        // Set the maximum number of visible rows in the dropdown.
        maximumRowCount = 30

        // Initialize the model with a custom ComboBoxModel, setup the renderer and use a IDE native popup instead of the
        // default Swing popup.
        model = ModelComboBoxModel()
        // Set after the model so the custom renderer draws ModelComboBoxModel items from the
        // start; the setter, not JComboBox's protected `renderer` field, so the open list takes it too.
        setRenderer(ModelPickerComboBoxRenderer())
        setSwingPopup(false)

        // Set an accessible name for screen readers.
        accessibleContext.accessibleName = CopilotBundle.get("copilot.model.comboBox.accessibleName")

        // getPreferredSize derives the width from the selected row's text, so layout has to be
        // redone whenever the selection moves.
        addItemListener {
            // Always revalidate when the item changes, since the text length has likely changed.
            revalidate()
            repaint()
        }

        // Observe user-initiated selection changes to propagate them back to the view model.
        setupUserInteractionListener()
    }

    /**
     * Displaying the component applies the view model state at once when on the EDT, then starts
     * the collectors that keep it up to date.
     */
    override fun addNotify() {
        super.addNotify()
        // Apply the current view model state immediately when already on the EDT.
        if (com.intellij.util.ui.EDT.isCurrentThreadEdt()) {
            // Selecting here must not echo back into viewModel.selectModel, so the whole
            // synchronous apply runs with the counter raised.
            withProgrammaticUpdate {
                // Apply current models if available
                val currentModels = viewModel.models.value
                val currentActionLinks = viewModel.actionLinks.value
                val currentSelectedModel = viewModel.selectedModel.value
                // With an empty list this step is skipped, and the collector shows the Fetching
                // row once it runs. Later, StateFlow collectors replay the same instances, and
                // populateModels skips them by its identity check.
                if (currentModels.isNotEmpty()) {
                    updateModels(currentModels, currentActionLinks)
                }

                // Apply current selected model if available
                currentSelectedModel?.let {
                    doSetSelectedModel(it)
                }
            }
        }

        // Create a new coroutine scope for this component's lifecycle.
        val scope = createCoroutineScope()
        // Collectors start before the field is assigned; both happen on the same call, so
        // removeNotify always sees the scope.
        observeViewModel(scope)
        coroutineScope = scope
    }

    /**
     * Cancelling stops both collectors and any pending selection retries; a later addNotify starts
     * over with a new scope.
     */
    override fun removeNotify() {
        // Cancel the coroutine scope when the component is removed from the UI hierarchy.
        coroutineScope?.cancel()
        coroutineScope = null

        super.removeNotify()
    }

    /**
     * The SupervisorJob is a child of the parent's Job, so cancelling the parent also cancels this
     * scope. A failure in one collector does not cancel the other.
     */
    private fun createCoroutineScope() =
        CoroutineScope(
            parentCoroutineContext +
                CoroutineName("copilot.model.ModelComboBox") +
                SupervisorJob(parentCoroutineContext[Job]),
        )

    private fun observeViewModel(scope: CoroutineScope) {
        // Observe model list changes from the ViewModel
        scope.launch {
            // collectLatest drops handling of an older pair when a newer one arrives; updating the
            // rows always happens on the EDT.
            combineStates(viewModel.models, viewModel.actionLinks)
                .collectLatest { (models, actionLinks) ->
                    withContext(Dispatchers.EDT) {
                        withProgrammaticUpdate {
                            updateModels(models, actionLinks)
                        }
                    }
                }
        }

        // Observe selected model changes from the ViewModel
        scope.launch {
            // A null selection is ignored. A new value cancels any retry loop still waiting from
            // the previous one.
            viewModel.selectedModel.collectLatest { selectedModel ->
                selectedModel?.let {
                    withContext(Dispatchers.EDT) {
                        // This outer wrap keeps the counter raised for the whole retry loop,
                        // delays included, because the decrement only runs after the loop ends.
                        // Each attempt raises it once more, to 2. Resumption uses
                        // withContext(Dispatchers.EDT), so the increment and decrement stay on the
                        // EDT.
                        withProgrammaticUpdate {
                            // Use retry mechanism when setting the selected model
                            setSelectedModelWithRetries(selectedModel)
                        }
                    }
                }
            }
        }
    }

    /**
     * Executes a combo box update operation with protection for programmatic updates.
     *
     * Programmatic changes to the combo box (removeAllElements, addElement, setSelectedIndex)
     * fire ItemStateChanged events, just like user selections. While the counter is raised,
     * the user interaction listener ignores these events, so they are not passed to
     * viewModel.selectModel().
     *
     * Callers run this on the EDT (via withContext(Dispatchers.EDT) or directly on the EDT).
     *
     * NOTE: The increment and decrement operations must be in the same thread for proper counter logic.
     */
    private inline fun <R> withProgrammaticUpdate(block: () -> R): R {
        // A counter rather than a flag lets calls nest, as in the retry path. finally lowers it
        // even when the block throws or is cancelled.
        try {
            programmaticUpdateCounter.incrementAndGet()
            return block()
        } finally {
            programmaticUpdateCounter.decrementAndGet()
        }
    }

    /**
     * populateModels resets the selection to index 0, so the selected model's id is read first and
     * looked up again afterwards. Example: "b" at index 2 moves to index 4 in the new list; the
     * selection goes 0, then 4. If "b" is gone it stays at 0. If nothing was repopulated, the
     * selection is left alone.
     */
    internal fun updateModels(
        models: List<CopilotModel>,
        actionLinks: List<ActionLink>,
    ) {
        // Only Model rows have an id; Fetching and Action rows give null, so nothing is restored.
        val currentSelection = (selectedItem as? ModelItem.Model)?.model?.id

        if (!populateModels(models, actionLinks)) return

        // Restore previous selection if it still exists
        currentSelection?.let { modelId ->
            for (i in 0 until model.size) {
                val item = model.getElementAt(i)
                if (item is ModelItem.Model && item.model.id == modelId) {
                    selectedIndex = i
                    break
                }
            }
        }
    }

    /**
     * Populates the combo box with the provided list of models and action links.
     *
     * Skips the update if both lists are the same instances as the current ones; otherwise
     * repopulates the combo box, enables it only when models are available and selects the first item.
     *
     * @param models List of all available models
     * @param actionLinks Action links shown after the models
     * @return `true` if the combo box was repopulated; `false` otherwise.
     */
    private fun populateModels(
        models: List<CopilotModel>,
        actionLinks: List<ActionLink>,
    ): Boolean {
        // Check if models or actionLinks are the same as current ones to avoid unnecessary updates
        if (models === currentModels && actionLinks === currentActionLinks) {
            // The comparison is by instance, not content; an equal but newly built list still
            // repopulates.
            return false
        }
        doPopulateModels(models, actionLinks)
        // With no models the combo box holds only the Fetching row, so it is disabled.
        isEnabled = models.isNotEmpty()
        // Index 0 is the Fetching row or the first model of the first non-empty category in
        // MODEL_CATEGORY_ORDER.
        selectedIndex = 0

        // Recorded only after a successful repopulate, so the next identity check compares against
        // what is on screen.
        currentModels = models
        currentActionLinks = actionLinks
        return true
    }

    /**
     * Internal method to populate the model list.
     *
     * This method performs the actual population logic and handles different scenarios:
     * - If models are empty: Shows a "Fetching" status.
     * - Otherwise: Shows all available models grouped by category in [MODEL_CATEGORY_ORDER],
     *   followed by the action links.
     *
     * @param models The list of available models.
     * @param actionLinks The action links to add after the models.
     */
    private fun doPopulateModels(
        models: List<CopilotModel>,
        actionLinks: List<ActionLink>,
    ) {
        // The cast relies on init having installed a ModelComboBoxModel.
        val comboBoxModel = model as ModelComboBoxModel
        comboBoxModel.removeAllElements()

        if (models.isEmpty()) {
            comboBoxModel.addElement(ModelItem.Fetching)
            toolTipText = ModelItem.Fetching.tooltip
        } else {
            // Models are grouped by category, keeping their incoming order within each group.
            // Groups follow MODEL_CATEGORY_ORDER, and a model whose category is not listed there
            // is not added.
            toolTipText = null
            // Add all available models, grouped by category.
            models
                .groupBy { it.category }
                .let { modelByCategory ->
                    MODEL_CATEGORY_ORDER
                        .mapNotNull { category ->
                            modelByCategory[category]?.takeIf { it.isNotEmpty() }?.let { category to it }
                        }
                }.forEach { (category, models) ->
                    val separator = if (category == ModelCategory.AUTO) null else ListSeparator(category.label)
                    // Only a group's first row carries the header separator, so it appears once
                    // above the group; AUTO rows get none. Example: [s1 STANDARD, p1 PREMIUM, p2
                    // PREMIUM, a AUTO] gives a, p1 (PREMIUM header), p2, s1 (STANDARD header).
                    models
                        .forEachIndexed { index, model ->
                            comboBoxModel.addElement(ModelItem.Model(model, separator.takeIf { index == 0 }))
                        }
                }

            // Add action links if available.
            if (actionLinks.isNotEmpty()) {
                // The first action gets an unlabelled separator, drawing a divider between models
                // and actions. Actions are shown only when models exist.
                actionLinks.forEachIndexed { index, actionLink ->
                    comboBoxModel.addElement(ModelItem.Action(actionLink, ListSeparator().takeIf { index == 0 }))
                }
            }
        }
    }

    /**
     * Sets the selected model with retries and delays.
     *
     * It will retry setting the model a few times, waiting a fixed delay between attempts,
     * if the model isn't found on the first attempt.
     *
     * @param model The model to select
     * @param maxRetry Maximum number of retry attempts
     */
    private suspend fun setSelectedModelWithRetries(
        model: CopilotModel,
        maxRetry: Int = 3,
    ) {
        // Retrying covers a selected model that arrives before the list containing it has been
        // applied.
        var attempts = 0
        var success = false

        // At most maxRetry attempts. A 100 ms delay follows each failure, the last one included,
        // so three failures take about 300 ms before the warning.
        while (!success && attempts < maxRetry) {
            attempts++
            withContext(Dispatchers.EDT) {
                // Each attempt switches back to the EDT, since the loop may resume elsewhere after
                // delay.
                withProgrammaticUpdate {
                    success = doSetSelectedModel(model)
                }
            }

            // If unsuccessful, wait before the next attempt.
            if (!success) {
                delay(100)
            }
        }

        // If all retry attempts failed, log a warning.
        if (!success) {
            // After the final failure the combo box keeps whatever selection it had.
            Logger.getInstance(ModelPickerComboBox::class.java).warn(
                "Warning: Unable to set selected model '${model.modelName}' in combo box after $maxRetry attempts.",
            )
        }
    }

    /**
     * Internal method to set the selected model.
     *
     * This method assumes it is being called on the EDT.
     *
     * @param model The model to select
     * @return `true` if the model was found and selected; `false` otherwise.
     */
    private fun doSetSelectedModel(model: CopilotModel): Boolean {
        // Find the model by its ID.
        for (i in 0 until this@ModelPickerComboBox.model.size) {
            // Linear scan by id; if ids repeat, the first matching row wins.
            val item = this@ModelPickerComboBox.model.getElementAt(i)
            if (item is ModelItem.Model && item.model.id == model.id) {
                // Set the selected index, which will automatically update the view.
                selectedIndex = i
                // Setting selectedIndex fires item events; callers are expected to hold the
                // counter raised.
                return true
            }
        }
        // Not found leaves the current selection unchanged.
        return false
    }

    /**
     * Sets the selected model from other components.
     *
     * @param model The model to select
     * @return `true` if the model was found and selected; `false` otherwise.
     */
    fun setSelectedModel(model: CopilotModel): Boolean =
        withProgrammaticUpdate {
            // For callers outside this class; they must be on the EDT, and the selection is not
            // forwarded to the view model.
            doSetSelectedModel(model)
        }

    /**
     * Sets up a listener to detect and propagate user interaction events.
     *
     * This listener's purpose is to distinguish between programmatic changes and user-initiated actions.
     * It only triggers the selection callback when a change is made by the user through the UI,
     * not when the component is updated internally.
     *
     * Implementation details:
     * - Uses the counter to suppress programmatic events
     * - Only triggers callbacks for user-initiated events
     */
    private fun setupUserInteractionListener() {
        // DESELECTED events are ignored, so each user pick is forwarded once.
        addItemListener { event ->
            // Only handle events when not in a programmatic update.
            if (event.stateChange == ItemEvent.SELECTED && programmaticUpdateCounter.get() == 0L) {
                // Fetching and Action rows are never passed to selectModel.
                val model = event.item as? ModelItem.Model ?: return@addItemListener
                // Notify the view model of the user's explicit selection.
                viewModel.selectModel(model.model)
            }
        }
    }

    /**
     * Width is built from the selected row's text. Example: text 120, insets 10, arrow 20 and 'A'
     * 8 gives 120 + 10 + 20 + 16 = 166, under the 300 inline cap.
     */
    override fun getPreferredSize(): Dimension {
        val text =
            when (val item = selectedItem) {
                is ModelItem.Model -> item.model.modelName
                is ModelItem.Fetching -> item.text
                is ModelItem.Action -> item.actionLink.text
                else -> return super.getPreferredSize()
            }

        val fm = getFontMetrics(font)
        val textWidth = fm.stringWidth(text)
        // The margin is scaled by the width of 'A', so it grows with the font size.
        val referenceCharWidth = fm.charWidth('A')

        // Find the arrow button component. It's crucial for calculating the exact width.
        val arrowButton = UIUtil.findComponentOfType(this, BasicArrowButton::class.java)
        // Before the arrow button exists, its width counts as 0.
        val safetyMargin = referenceCharWidth * 2

        val width =
            minOf(
                textWidth + insets.width + (arrowButton?.preferredSize?.width ?: 0) + safetyMargin,
                // Limit the maximum width for inline mode to avoid clutter.
                if (viewModel.scope == ModelScope.Inline) MAX_INLINE_COMBOBOX_WIDTH else Int.MAX_VALUE,
            )

        // Only the width is customized; the height comes from the default calculation.
        val originalPrefSize = super.getPreferredSize()

        return Dimension(width, originalPrefSize.height)
    }

    /**
     * Constants shared by every instance for population and sizing.
     */
    companion object {
        // Defines the display order for model categories.
        private val MODEL_CATEGORY_ORDER =
            listOf(
                ModelCategory.AUTO,
                ModelCategory.PREMIUM,
                ModelCategory.STANDARD,
                ModelCategory.OTHER,
            )

        /**
         * Width cap in pixels, applied only when the view model's scope is ModelScope.Inline.
         */
        private const val MAX_INLINE_COMBOBOX_WIDTH = 300
    }
}
