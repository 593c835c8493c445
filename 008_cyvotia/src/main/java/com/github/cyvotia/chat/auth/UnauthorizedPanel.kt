/*
 * Builds a top-level Kotlin UI DSL panel for a missing subscription, with four centered rows: an
 * icon, a heading, an explanation and a plans button.
 */
package com.github.cyvotia.chat.auth

import com.github.cyvotia.CopilotIcons
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.VerticalGaps

val unauthorizedPanel = panel {
    // A top gap of 20 on the first row pushes the whole stack down from the panel's edge.
    row {
        icon(CopilotIcons.COPILOT).horizontalAlign(HorizontalAlign.CENTER)
    }.customize(VerticalGaps(top = 20))

    row {
        label("No Copilot subscription found").horizontalAlign(HorizontalAlign.CENTER)
    }

    row {
        label("Request a license from your organization manager or sign up for a 60 day trial.")
            .horizontalAlign(HorizontalAlign.CENTER)
    }

    row {
        button("Check subscription plans") {}
            .horizontalAlign(HorizontalAlign.CENTER)
    }
}
