// Stand-in for the IntelliJ Platform's NioPathUtil: a plain host implementation, not the real platform.
package com.intellij.openapi.util.io

import java.nio.file.Path

object NioPathUtil {
    @JvmStatic
    fun toCanonicalPath(path: Path): String = path.toAbsolutePath().normalize().toString().replace('\\', '/')
}
