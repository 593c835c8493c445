@file:JvmName("VirtualFileUtil")
package com.intellij.openapi.vfs
// Stand-in for the IntelliJ Platform's VirtualFile extension functions: a plain host implementation, not the real platform.
import java.nio.file.Path

fun VirtualFile.toNioPathOrNull(): Path? = try { toNioPath() } catch (e: UnsupportedOperationException) { null }

fun VirtualFile.readText(): String = VfsUtilCore.loadText(this)

fun VirtualFile.writeText(content: String) = VfsUtil.saveText(this, content)

fun VirtualFile.readBytes(): ByteArray = contentsToByteArray()

fun VirtualFile.writeBytes(content: ByteArray) = setBinaryContent(content)
