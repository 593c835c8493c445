/*
 * Sealed set of entries a model picker can hold: a selectable model, a clickable action link, or a
 * placeholder shown while models are being fetched. Each entry carries an optional list separator
 * that the renderer uses to group entries.
 */
package com.github.cyvotia.model.component

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.components.ActionLink

sealed class ModelItem(val separator: ListSeparator?) {
    class Model(val model: CopilotModel, separator: ListSeparator? = null) : ModelItem(separator) {
        override fun toString(): String = model.modelName
    }

    class Action(val actionLink: ActionLink, separator: ListSeparator? = null) : ModelItem(separator)

    data object Fetching : ModelItem(null) {
        val text = CopilotBundle.get("copilot.model.comboBox.fetching.text")
        val tooltip = CopilotBundle.get("copilot.model.comboBox.fetching.tooltip")
        override fun toString(): String = "Fetching"
    }
}
