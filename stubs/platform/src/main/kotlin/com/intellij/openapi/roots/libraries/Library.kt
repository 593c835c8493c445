// Stand-in for the IntelliJ Platform's Library: a plain host implementation (the host's modules have no libraries), not the real platform.
package com.intellij.openapi.roots.libraries

interface Library {
    val presentableName: String
}
