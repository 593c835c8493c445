// Stand-in for the IntelliJ Platform's Sdk: a plain host implementation (the host has no SDKs), not the real platform.
package com.intellij.openapi.projectRoots

interface Sdk {
    val name: String
    val sdkType: SdkTypeId
    val versionString: String?
    val homePath: String?
}
