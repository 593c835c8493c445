package com.github.cyvotia.chat.auth

import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.VerticalGaps

fun loginPanel(project: Project) = panel {	row {
        loginPanelRow1()
    }.customize(VerticalGaps(top = 20))

    row {
        loginPanelRow2()
    }

    row {
        loginPanelRow3()
    }


    // Only this row needs the project; the other rows take no arguments.
    row {
        loginPanelRow4(project)
    }


}
