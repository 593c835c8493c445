/*
 * Lists the groups a model can fall into, and each group carries a localized label that is read
 * from the bundle when the enum is initialized.
 */
package com.github.cyvotia.model

import com.github.cyvotia.CopilotBundle
import com.intellij.openapi.util.NlsContexts

/**
 * Model categories, each with a display label.
 */
enum class ModelCategory(@NlsContexts.Separator val label: String) {
    PREMIUM(CopilotBundle.get("copilot.model.category.premium")),
    STANDARD(CopilotBundle.get("copilot.model.category.standard")),
    OTHER(CopilotBundle.get("copilot.model.category.other")),
    AUTO(CopilotBundle.get("copilot.model.category.auto"))
}
