/*
 * Stacks one model picker per scope in a card layout keyed by the scope's name, so only the active
 * scope's picker is visible. A selection can be pushed into any scope's picker, shown or not.
 */
package com.github.cyvotia.model.component

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.model.ModelScope
import java.awt.CardLayout
import javax.swing.JPanel

class ModelPickerContainer(private val comboBoxes: Map<ModelScope, ModelPickerComboBox>) : JPanel() {
    private var currentScopeName: String? = null

    init {
        isOpaque = false
        isFocusable = false
        layout = CardLayout()

        // Add all combo boxes with their scope names
        for ((scope, comboBox) in comboBoxes) {
            add(comboBox, scope.name)
        }
    }

    fun showModelPicker(scope: ModelScope) {
        // The relayout is skipped when the scope is already showing. The first call always
        // switches, because the name starts out null.
        if (currentScopeName != scope.name) {
            currentScopeName = scope.name
            val layout = layout as CardLayout
            layout.show(this, scope.name)
            revalidate()
            repaint()
        }
    }

    fun setSelectedModel(scope: ModelScope, model: CopilotModel) {
        comboBoxes[scope]?.setSelectedModel(model)
    }
}
