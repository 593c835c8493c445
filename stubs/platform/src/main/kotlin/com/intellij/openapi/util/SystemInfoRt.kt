// Stand-in for the IntelliJ Platform's SystemInfoRt: a plain host implementation, not the real platform.
package com.intellij.openapi.util

object SystemInfoRt {
    @JvmField val OS_NAME: String = System.getProperty("os.name") ?: ""
    @JvmField val OS_VERSION: String = (System.getProperty("os.version") ?: "").lowercase()
    private val lower = OS_NAME.lowercase()
    @JvmField val isWindows: Boolean = lower.startsWith("windows")
    @JvmField val isMac: Boolean = lower.startsWith("mac")
    @JvmField val isLinux: Boolean = lower.startsWith("linux")
    @JvmField val isFreeBSD: Boolean = lower.startsWith("freebsd")
    @JvmField val isUnix: Boolean = !isWindows
    @JvmField val isFileSystemCaseSensitive: Boolean = !isWindows && !isMac
}
