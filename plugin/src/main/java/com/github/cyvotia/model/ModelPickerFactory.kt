/*
 * Project-level service that builds model picker combo boxes. It caches one ModelPickerViewModel
 * per scope, so every picker for a scope shares the same view model, and all pickers use the
 * service's coroutine scope.
 */
package com.github.cyvotia.model

import com.github.cyvotia.model.component.ModelPickerComboBox
import com.github.cyvotia.model.component.ModelPickerContainer
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Factory service to create model picker components sharing the same ViewModel per scope.
 */
@Service(Service.Level.PROJECT)
class ModelPickerFactory(
    val project: Project,
    val coroutineScope: CoroutineScope,
) {
    private val viewModelsByScope: MutableMap<ModelScope, ModelPickerViewModel> = mutableMapOf()

    /**
     * Synchronized so that concurrent first requests for a scope cannot create two view models.
     */
    @Synchronized
    private fun getViewModel(scope: ModelScope): ModelPickerViewModel = viewModelsByScope.getOrPut(scope) {
        ModelPickerViewModel(project, coroutineScope, scope)
    }

    fun createModelPicker(scope: ModelScope): ModelPickerComboBox {
        val vm = getViewModel(scope)
        return ModelPickerComboBox(coroutineScope, vm)
    }

    fun createModelPickerContainer(vararg scopes: ModelScope): ModelPickerContainer {
        // Repeated scopes collapse into one map entry, and the last created combo box wins.
        val comboBoxes = scopes.associateWith { createModelPicker(it) }
        return ModelPickerContainer(comboBoxes)
    }
}
