// Stand-in for the IntelliJ Platform's SdkTypeId: a plain host implementation (the host has no SDKs), not the real platform.
package com.intellij.openapi.projectRoots

interface SdkTypeId {
    val name: String
}
