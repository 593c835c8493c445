// Stand-in for the IntelliJ Platform's IProjectStore: a plain host implementation, not the real platform.
package com.intellij.openapi.components.impl.stores

import java.nio.file.Path

interface IProjectStore {
    val projectBasePath: Path
    val directoryStorePath: Path?
    val projectWorkspaceId: String?
    val projectFilePath: Path
    val workspacePath: Path
}
