/*
 * A thin view-model for the quota dialog that passes through the service's quota flow and refresh
 * and formats reset dates for display.
 */
package com.github.cyvotia.services

import com.intellij.openapi.components.service
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel for QuotaDialog that provides access to quota information.
 */
class QuotaDialogViewModel {
    private val quotaService: CopilotQuotaService
        get() = service()
    
    /**
     * Captured once at construction, the StateFlow keeps emitting later service updates.
     */
    val quotaInfo: StateFlow<QuotaInfoState> = quotaService.quotaInfo
    
    fun refresh() {
        quotaService.refreshQuotaInBackground()
    }
    
    fun formatResetDate(dateStr: String): String {
        // LocalDate.parse accepts only ISO yyyy-MM-dd text and throws DateTimeParseException
        // otherwise.
        val date = LocalDate.parse(dateStr)
        return date.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.ENGLISH))
    }
}
