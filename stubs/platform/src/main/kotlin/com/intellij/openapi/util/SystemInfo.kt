// Stand-in for the IntelliJ Platform's SystemInfo: a plain host implementation, not the real platform.
package com.intellij.openapi.util

object SystemInfo {
    @JvmField val OS_NAME: String = SystemInfoRt.OS_NAME
    @JvmField val OS_VERSION: String = SystemInfoRt.OS_VERSION
    @JvmField val OS_ARCH: String = System.getProperty("os.arch") ?: ""
    @JvmField val JAVA_VERSION: String = System.getProperty("java.version") ?: ""
    @JvmField val JAVA_RUNTIME_VERSION: String = System.getProperty("java.runtime.version") ?: ""
    @JvmField val isWindows: Boolean = SystemInfoRt.isWindows
    @JvmField val isMac: Boolean = SystemInfoRt.isMac
    @JvmField val isLinux: Boolean = SystemInfoRt.isLinux
    @JvmField val isUnix: Boolean = SystemInfoRt.isUnix
    @JvmField val isXWindow: Boolean = isUnix && !isMac
    @JvmField val isWayland: Boolean = System.getenv("WAYLAND_DISPLAY") != null
    @JvmField val isAarch64: Boolean = OS_ARCH == "aarch64" || OS_ARCH == "arm64"
    @JvmField val is64Bit: Boolean = OS_ARCH.contains("64")
    /**
     * Always false in this stub, while the platform's SystemInfo detects ChromeOS at run time.
     */
    @JvmField val isChromeOS: Boolean = false
    @JvmField val isFileSystemCaseSensitive: Boolean = SystemInfoRt.isFileSystemCaseSensitive

    @JvmStatic
    fun getOsNameAndVersion(): String = "$OS_NAME $OS_VERSION"
}
