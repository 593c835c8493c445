/*
 * A combo box of the models available for one scope. It restores its selection from the model
 * service default or from the persisted model family, and writes every change back to both.
 * Fetching is retried up to three times, and an empty result hides the combo. loadModel refetches
 * only while hidden.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getCopilotModelsByScope
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.intellij.openapi.ui.ComboBox

class ModelPickPanel (
    private val copilotModelService: CopilotModelService,
    private val persistenceService: ChatSessionPersistenceService,
    private val scope: ModelScope,
) : ComboBox<CopilotModel>() {

    /**
     * The initializer runs before the init block, which fetches again and overwrites this list.
     */
    private var models = fetchModel(scope.toString())

    fun selectedModel(): String? {
        // components is the combo's AWT child list, not its items; when it is empty, no model is
        // reported.
        if (components.isEmpty()) return null
        return (selectedItem as? CopilotModel)?.modelFamily
    }

    init {
        isOpaque = false
        models = fetchModel(scope.toString())
        models.forEach {
            addItem(it)
        }
        // The service default wins. Otherwise the persisted family is matched against the fetched
        // list, and no match leaves nothing selected.
        if (copilotModelService.getDefaultModel(scope) != null) {
            selectedItem = copilotModelService.getDefaultModel(scope)
        } else {
            if (persistenceService.getSelectedModel(scope) != null) {
                selectedItem = models.firstOrNull {
                    it.modelFamily == persistenceService.getSelectedModel(scope)
                }
            }
        }
        addActionListener {
            // The service gets the model object, while persistence gets its toString form.
            copilotModelService.setDefaultModel(scope, selectedItem as CopilotModel)
            persistenceService.updateSelectedModel(scope, (selectedItem as CopilotModel).toString())
        }
        updateVisible()
    }

    fun fetchModel(scope: String): List<CopilotModel> {
        synchronized(this) {
            var retries = 0
            val maxRetries = 3
            var modelList: List<CopilotModel> = emptyList()
            // At most three attempts: each exception counts one, and after the third failure the
            // list stays empty.
            while (retries < maxRetries) {
                try {
                    getCopilotModelsByScope(copilotModelService, scope).let {
                        // Sorting by a boolean descending puts "gpt-4o" entries first, and the
                        // stable sort keeps the service order for the rest.
                        modelList = it.sortedByDescending { model -> model.modelFamily == "gpt-4o" }
                    }
                    return modelList // Return the result if successful
                } catch (e: Exception) {
                    retries++
                    if (retries >= maxRetries) {
                        modelList = emptyList() // Return an empty list if all retries fail
                    }
                }
            }
            return modelList
        }
    }

    fun updateVisible() = if (models.isEmpty()) {
        isVisible = false
    } else {
        isVisible = true
        // The longest name minus three characters sizes the combo, e.g. a 12-character name yields
        // a 9-character prototype.
        val displayValue = models.maxByOrNull { it.modelName.length }
        if (displayValue != null) {
            setPrototypeDisplayValue(displayValue.copy(
                modelName = displayValue.modelName.dropLast(3)
            ))
        }
    }

    fun loadModel() {
        // A visible combo already has models, so only a hidden one, whose earlier fetch came back
        // empty, is refetched.
        if (isVisible) return
        models = fetchModel(scope.toString())
        removeAllItems()
        models.forEach {
            addItem(it)
        }
        if (copilotModelService.getDefaultModel(scope) != null){
            selectedItem = copilotModelService.getDefaultModel(scope)
        }
        updateVisible()
    }
}
