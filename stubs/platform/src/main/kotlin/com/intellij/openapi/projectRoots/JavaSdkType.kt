// Stand-in for the IntelliJ Platform's JavaSdkType: a plain host implementation (the host has no SDKs), not the real platform.
package com.intellij.openapi.projectRoots

interface JavaSdkType {
    fun getBinPath(sdk: Sdk): String?
    fun getToolsPath(sdk: Sdk): String?
}
