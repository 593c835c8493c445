// Stand-in for the IntelliJ Platform's Project.guessProjectDir(): a plain host implementation, not the real platform.
@file:JvmName("ProjectUtilKt")
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

fun Project.guessProjectDir(): VirtualFile? = ProjectUtil.guessProjectDir(this)
