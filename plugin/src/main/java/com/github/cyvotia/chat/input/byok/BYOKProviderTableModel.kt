/*
 * Cell values are computed when read: names, counts and key checks come from the application BYOK
 * service every time, so the model stores only the provider list and the hovered row. The model
 * does not watch the service itself. After models or keys change, the caller must call
 * refreshCounts or refreshSettingsIcon so the rows repaint.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.model.BYOKModelService
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.util.application
import javax.swing.table.AbstractTableModel

/**
 * Provider rows of [BYOKManageModelsDialog]: the name with its count of registered models, a settings icon
 * (manage the API key) and, on the hovered row of a provider that has a key, a delete icon. Icons are
 * shown only for OpenAI-compatible providers.
 */
class BYOKProviderTableModel : AbstractTableModel() {
    private var providers: List<BYOKProvider.Provider> = emptyList()
    /**
     * -1 means no row is hovered. Only setHoveredRow changes it.
     */
    private var hoveredRow = -1

    private val byokService: BYOKModelService
        get() = application.service()

    fun setProviders(providers: List<BYOKProvider.Provider>) {
        this.providers = providers
        fireTableDataChanged()
    }

    fun getProviderAt(row: Int): BYOKProvider.Provider = providers[row]

    override fun getRowCount(): Int = providers.size

    override fun getColumnCount(): Int = 3

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        val provider = providers[rowIndex]
        return when (columnIndex) {
            0 -> {
                // Only registered models of this provider count. For example, two registered Groq
                // models give "Groq (2)", and none gives plain "Groq".
                val count = byokService.models.unscoped.value.count { it.providerName == provider.name && it.isRegistered }
                if (count > 0) "${provider.name} ($count)" else provider.name
            }
            // Once a key exists the settings icon stays on the row. Without a key it appears only
            // while the row is hovered.
            1 -> if (BYOKProvider.isOpenAICompatible(provider.name) && (hasApiKey(provider.name) || rowIndex == hoveredRow)) AllIcons.General.Settings else null
            2 -> if (BYOKProvider.isOpenAICompatible(provider.name) && rowIndex == hoveredRow && hasApiKey(provider.name)) AllIcons.General.Delete else null
            else -> null
        }
    }

    fun setHoveredRow(row: Int) {
        if (row == hoveredRow) return
        // The old row is repainted as well, so its hover-only icons disappear. Indices outside the
        // table, such as -1 from clearHover, are skipped.
        val old = hoveredRow
        hoveredRow = row
        if (old >= 0 && old < rowCount) fireTableRowsUpdated(old, old)
        if (row >= 0 && row < rowCount) fireTableRowsUpdated(row, row)
    }

    fun clearHover() = setHoveredRow(-1)

    fun refreshSettingsIcon(providerName: String) {
        // A name that is not in the list repaints nothing.
        val row = providers.indexOfFirst { it.name == providerName }
        if (row >= 0) fireTableRowsUpdated(row, row)
    }

    fun refreshCounts() {
        if (rowCount > 0) fireTableRowsUpdated(0, rowCount - 1)
    }

    private fun hasApiKey(providerName: String): Boolean = byokService.apiKeys.value.any { it.providerName == providerName }
}
