/*
 * Renders model picker entries in a grouped combo box. Models show their name plus a grayed,
 * right-aligned billing or provider label, actions look like blue links, and the fetching
 * placeholder is dimmed and italic. The width used to align the secondary labels is computed from
 * the list contents and cached until the rendered list or its model changes.
 */
package com.github.cyvotia.model.component

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.GroupedComboBoxRenderer
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Component
import java.awt.Font
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.ListModel
import javax.swing.SwingConstants
import kotlin.math.max

class ModelPickerComboBoxRenderer : GroupedComboBoxRenderer<ModelItem?>() {
    /**
     * Last list and list model seen while rendering; comparing against them lets the width scan
     * run only when either changes, not on every cell.
     */
    private val renderingListRef = AtomicReference<JList<out ModelItem?>?>()
    private val renderingListModelRef = AtomicReference<ListModel<out ModelItem?>?>()
    private var renderingList: JList<out ModelItem?>?
        get() = renderingListRef.get()
        set(list) = renderingListRef.set(list)
    private var renderingListModel: ListModel<out ModelItem?>?
        get() = renderingListModelRef.get()
        set(model) = renderingListModelRef.set(model)

    /**
     * Column width for the secondary text; it holds the scaled 200 floor until a list is first
     * rendered.
     */
    private var popupWidth = JBUI.scale(200)
    override fun getText(item: ModelItem?): String {
        return when (item) {
            is ModelItem.Model -> item.model.modelName
            is ModelItem.Fetching -> item.text
            is ModelItem.Action -> item.actionLink.text
            else -> super.getText(item)
        }
    }

    override fun separatorFor(value: ModelItem?): ListSeparator? = value?.separator

    override fun getListCellRendererComponent(
        list: JList<out ModelItem?>?,
        value: ModelItem?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        // A different list or a swapped model may hold different names, so the width is recomputed
        // before this cell is built.
        if (list != null && (renderingList != list || renderingListModel != list.model)) {
            renderingList = list
            renderingListModel = list.model
            computePopupWidth()
        }
        val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        val fm = component.getFontMetrics(JBUI.Fonts.label())
        val referenceCharWidth = fm.charWidth('A')
        // Always set font
        (component as? JComponent)?.font = JBUI.Fonts.label()
        (component as? JComponent)?.border = JBUI.Borders.empty()
        itemComponent?.apply {
            font = JBUI.Fonts.label()
            // Index -1 is the closed combo box's own display of the selection and gets no padding;
            // popup rows get horizontal padding of scaled 12 or one 'A' width, whichever is
            // larger.
            border = if (index == -1) {
                JBUI.Borders.empty()
            } else {
                JBUI.Borders.empty(0, max(JBUI.scale(12), referenceCharWidth))
            }
        }
        if (value is ModelItem.Fetching) {
            UIUtil.forEachComponentInHierarchy(itemComponent) { comp ->
                comp.foreground = UIUtil.getLabelDisabledForeground()
                // italicise
                comp.font = comp.font.deriveFont(comp.font.style or Font.ITALIC)
            }
        }
        // Action rows get blue text, and the whole cell gets the renderer's own background
        // whatever isSelected is.
        if (value is ModelItem.Action) {
            UIUtil.setForegroundRecursively(itemComponent, JBColor.BLUE)
            UIUtil.setBackgroundRecursively(component, getBackground())
        }
        return component
    }

    /**
     * Examples: family auto gives variable; multiplier 0.0 on a non-premium model gives included;
     * 0.0 on a premium model gives 0.0x; 1.0 gives 1.0x. With no multiplier it falls back to the
     * provider name, then to the superclass text.
     */
    override fun getSecondaryText(item: ModelItem?): String? {
        val modelItem = item as? ModelItem.Model ?: return super.getSecondaryText(item)
        val model = modelItem.model
        if (model.modelFamily == "auto") return "variable"
        val billing = model.billing
        val multiplier = billing?.multiplier
        val providerName = model.providerName
        if (multiplier != null) {
            return if (model.billing?.isPremium != true && multiplier == 0.0) {
                "included"
            } else {
                "${multiplier}x"
            }
        }
        return providerName ?: super.getSecondaryText(item)
    }

    override fun customize(
        item: SimpleColoredComponent,
        value: ModelItem?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ) {
        val text = if (value == null) "" else getText(value)
        item.append(text)
        val secondaryText = getSecondaryText(value)
        // Secondary text appears only in popup rows, where the index is not -1. It is
        // right-aligned at an offset of at least scaled 200, so the labels form one column.
        val isPopupRow = index != -1
        if (isPopupRow && secondaryText != null) {
            val padding = max(popupWidth, JBUI.scale(200))
            item.append(secondaryText, SimpleTextAttributes.GRAYED_ATTRIBUTES, padding, SwingConstants.RIGHT)
        }
        item.icon = getIcon(value)
    }

    private fun computePopupWidth() {
        val list = renderingList ?: return
        val model = renderingListModel ?: return

        val fm = list.getFontMetrics(list.font)
        val copilotModels = mutableListOf<CopilotModel>()
        for (i in 0 until model.size) {
            val modelItem = model.getElementAt(i) as? ModelItem.Model ?: continue
            copilotModels.add(modelItem.model)
        }
        // Example: a widest name of 150 px and a widest provider of 40 px give 150 + max(40, 70) =
        // 220, which is above the 200 floor. Non-model entries are ignored, and an empty list
        // yields the floor.
        val modelNameWidth = copilotModels.maxOfOrNull { fm.stringWidth(it.modelName) } ?: 0
        val providerNameWidth = copilotModels.mapNotNull { it.providerName }.maxOfOrNull { fm.stringWidth(it) } ?: 0
        val secondaryTextWidth = max(providerNameWidth, JBUI.scale(70))
        popupWidth = max(modelNameWidth + secondaryTextWidth, JBUI.scale(200))
    }
}
