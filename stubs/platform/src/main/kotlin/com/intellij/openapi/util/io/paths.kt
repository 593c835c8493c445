// Stand-in for the IntelliJ Platform's path helpers: a plain host implementation, not the real platform.
@file:JvmName("NioPathUtilKt")
package com.intellij.openapi.util.io

import java.nio.file.Path

fun Path.toCanonicalPath(): String = NioPathUtil.toCanonicalPath(this)
