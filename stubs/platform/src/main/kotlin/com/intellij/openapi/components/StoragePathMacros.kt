// Stand-in for the IntelliJ Platform's StoragePathMacros: a plain host implementation, not the real platform.
package com.intellij.openapi.components

object StoragePathMacros {
    const val WORKSPACE_FILE = "\$WORKSPACE_FILE\$"
    const val PRODUCT_WORKSPACE_FILE = "\$PRODUCT_WORKSPACE_FILE\$"
    const val CACHE_FILE = "\$CACHE_FILE\$"
    const val NON_ROAMABLE_FILE = "other.xml"
    const val MODULE_FILE = "\$MODULE_FILE\$"
    const val PROJECT_FILE = "\$PROJECT_FILE\$"
}
