// Stand-in for the IntelliJ Platform's Project.stateStore accessor: a plain host implementation, not the real platform.
@file:JvmName("ProjectStoreKt")
package com.intellij.project

import com.intellij.openapi.components.impl.stores.IProjectStore
import com.intellij.openapi.project.Project

val Project.stateStore: IProjectStore
    get() = (this as? com.intellij.openapi.project.impl.ProjectImpl)?.projectStore
        ?: throw IllegalStateException("$this has no project store")
