// Stand-in for the Python plugin's PythonPackageManager: a plain host implementation (the host has no Python SDKs, so no packages), not the real plugin.
package com.jetbrains.python.packaging.management

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

class PythonPackageManager private constructor(val project: Project, val sdk: Sdk) {
    val installedPackages: List<PythonPackage> get() = emptyList()

    class PythonPackage(val name: String, val version: String)

    companion object {
        @JvmStatic
        fun forSdk(project: Project, sdk: Sdk): PythonPackageManager = PythonPackageManager(project, sdk)
    }
}
