// Stand-in for the IntelliJ Platform's ApplicationInfo: a plain host implementation, not the real platform.
package com.intellij.openapi.application

import com.intellij.openapi.util.BuildNumber

/** Product name and build of the host; `idea.product.code` / `idea.product.build` system properties override them. */
open class ApplicationInfo {
    val build: BuildNumber = BuildNumber.fromString(System.getProperty("idea.product.build") ?: "${System.getProperty("idea.product.code") ?: "IC"}-243.1.1")!!
    val versionName: String get() = System.getProperty("idea.product.name") ?: "IntelliJ IDEA"
    val fullApplicationName: String get() = "$versionName $fullVersion"
    val fullVersion: String get() = "$majorVersion.$minorVersion"
    val majorVersion: String get() = "2024"
    val minorVersion: String get() = "3"
    val microVersion: String get() = "0"
    val companyName: String get() = "JetBrains s.r.o."
    val shortCompanyName: String get() = "JetBrains"
    val apiVersion: String get() = build.asStringWithoutProductCode()
    fun getStrictVersion(): String = "$majorVersion.$minorVersion.$microVersion"
    val isEAP: Boolean get() = false

    companion object {
        private val instance = ApplicationInfo()

        @JvmStatic
        fun getInstance(): ApplicationInfo = instance
    }
}
