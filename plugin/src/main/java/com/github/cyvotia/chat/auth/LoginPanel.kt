/*
 * Stacks the sign-in title, message, button and enterprise-link rows, with only the link row using
 * the project.
 */
package com.github.cyvotia.chat.auth

import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.VerticalGaps

fun loginPanel(project: Project) = panel {	row {
        loginPanelTitleRow()
    }.customize(VerticalGaps(top = 20))

    row {
        loginPanelMessageRow()
    }

    row {
        loginPanelButtonRow()
    }


    row {
        loginPanelEnterpriseLinkRow(project)
    }


}
