// Stand-in for the Python plugin's PythonSdkType: a plain host implementation (the host has no SDKs), not the real plugin.
package com.jetbrains.python.sdk

import com.intellij.openapi.projectRoots.SdkTypeId

open class PythonSdkType : SdkTypeId {
    override val name: String get() = "Python SDK"
}
